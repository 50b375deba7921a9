// Stand-in for the navigation SDK's internal layout value.
package com.google.android.libraries.navigation.internal.h

enum class a { a }
