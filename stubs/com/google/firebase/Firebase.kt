// Stand-in for the Firebase SDK (not here): the entry point that its products extend.
package com.google.firebase

object Firebase
