/*
 * Stand-in for Play services' AwarenessFence (README): play-services-awareness is not served here
 * and would need the Play services app. The condition a fence watches.
 */
package com.google.android.gms.awareness.fence;

public abstract class AwarenessFence {
}
