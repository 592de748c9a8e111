/** Declares the framework parcelable for the interfaces here. */
package android.content;

parcelable Intent;
