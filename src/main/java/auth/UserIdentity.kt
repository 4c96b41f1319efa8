/*
 * A user, whose uid keys the mutation and overlay rows.
 */
package auth

class UserIdentity(@JvmField val uid: String)
