// Stand-in for the superclass that R8's record desugaring gives desugared records; no registry
// serves it as a library, so this empty class is compiled into the app in its place.
package com.android.tools.r8;

public abstract class RecordTag {
}
