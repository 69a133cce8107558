/*
 * Declares an empty public class with no fields or methods.
 */
package com.solrodex.sgp.fcm;

public class SgpFCMConf {
}
