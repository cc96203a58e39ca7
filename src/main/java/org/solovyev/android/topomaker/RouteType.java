/*
 * Route kinds, stored by ordinal, so their order matters.
 */
package org.solovyev.android.topomaker;

enum RouteType {
	PATH_POINT,
	PATH_DRAWN
}
