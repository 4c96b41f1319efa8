/*
 * Holds the loader and its engine handle; job 18 makes the engine prefetch fonts.
 */
package loader

class InitTask(@JvmField val loader: Any)

class EngineLoader(@JvmField val flutterJni: Any)
