/*
 * Public holder pairing a TaskData record with a status string.
 */
package com.dalbedor.frontline.entities;

import com.dalbedor.frontline.database.TaskData;

public class TaskDataWrapper {
    public TaskData data;
    public String status;
}
