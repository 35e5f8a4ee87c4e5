package com.dalbedor.frontline.webapi.java.util;

import com.dalbedor.frontline.database.TaskData;

import java.util.ArrayList;

/**
 * Concrete response type for a JSON array of tasks; Gson reads the element type from the generic
 * superclass.
 */
public class ArrayList_TaskData extends ArrayList<TaskData> {
}
