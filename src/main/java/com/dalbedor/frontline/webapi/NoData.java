/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.dalbedor.frontline.webapi;

public class NoData {}
