// Stands in for the database library's signed-in user.
package auth

class UserIdentity(val uid: String)
