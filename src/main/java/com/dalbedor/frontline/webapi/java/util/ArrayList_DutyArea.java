package com.dalbedor.frontline.webapi.java.util;

import com.dalbedor.frontline.entities.DutyArea;

import java.util.ArrayList;

/**
 * Concrete response type for a JSON array of duty areas; Gson reads the element type from the
 * generic superclass.
 */
public class ArrayList_DutyArea extends ArrayList<DutyArea> {
}
