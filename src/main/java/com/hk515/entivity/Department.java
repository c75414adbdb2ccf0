/*
 * A department entry built on BaseEntity, carrying one extra parent-level id.
 */
package com.hk515.entivity;

/**
 * 科室类别
 * 
 */
public class Department extends BaseEntity{
    /**
     * Starts as the empty string, not null, under both constructors.
     */
    private String firstDepartmentId = "";   //一级分类

    public Department(){
        super();
    }

    public Department(String id , String name) {
        super(id , name);
    }

    public String getFirstDepartmentId() {
        return firstDepartmentId;
    }

    public void setFirstDepartmentId(String firstDepartmentId) {
        this.firstDepartmentId = firstDepartmentId;
    }
}
