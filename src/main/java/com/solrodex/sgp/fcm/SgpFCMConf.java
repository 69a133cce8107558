package com.solrodex.sgp.fcm;

/**
 * Declares no fields or methods.
 */
public class SgpFCMConf {
}
