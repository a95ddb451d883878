// Stand-in for the Facebook SDK's SessionState (the state of a Session), part of a sign-in
// service that cannot be had here.
package com.facebook;

public enum SessionState {
	OPENED
}
