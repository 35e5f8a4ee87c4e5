package com.dalbedor.frontline.webapi.java.util;

import com.dalbedor.frontline.entities.ERCContact;

import java.util.ArrayList;

/**
 * Concrete response type for a JSON array of emergency contacts, returned where a List is
 * declared.
 */
public class List_ERCContact extends ArrayList<ERCContact> {
}
