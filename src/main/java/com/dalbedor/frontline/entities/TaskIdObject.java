/*
 * Holds a single task id with a getter and setter.
 */
package com.dalbedor.frontline.entities;

public class TaskIdObject {
    String taskId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskid(String taskId) {
        this.taskId = taskId;
    }
}
