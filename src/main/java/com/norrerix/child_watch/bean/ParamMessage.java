/*
 * Carries one parameter operation for a wristband: its id, an operation type, the parameter name
 * and value, and a result code. Every field is a boxed number or a string, so any of them may be
 * null, and toString prints a null field as "null".
 */
package com.norrerix.child_watch.bean;

public class ParamMessage{
	//手表ID
	private Integer wristbandId;
	//操作类型
	private Integer controlType;
	//参数名字
	private String  paramName;
	//参数值
	private String  paramValue;
	//返回结果
	private Integer paramRet;
	
	/**
	 * Fills every field in argument order, with paramName before paramValue and paramRet last, and
	 * takes each value as given.
	 */
	public  ParamMessage(Integer wristbandId, Integer controlType, String paramName,String paramValue,Integer paramRet){
		this.wristbandId=wristbandId;
		this.controlType=controlType;
		this.paramName=paramName;
		this.paramValue=paramValue;
		this.paramRet=paramRet;
	}
	/**
	 * Leaves every field null so the setters can fill it in.
	 */
	public ParamMessage() {
	}
	public Integer getWristbandId() {
		return wristbandId;
	}
	public void setWristbandId(Integer wristbandId) {
		this.wristbandId = wristbandId;
	}
	public Integer getControlType() {
		return controlType;
	}
	public void setControlType(Integer controlType) {
		this.controlType = controlType;
	}
	public String getParamName() {
		return paramName;
	}
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	public String getParamValue() {
		return paramValue;
	}
	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
	public Integer getParamRet() {
		return paramRet;
	}
	public void setParamRet(Integer paramRet) {
		this.paramRet = paramRet;
	}
	@Override
	public String toString() {
		return "Param [wristbandId=" + wristbandId + ", controlType=" + controlType + ", paramName=" + paramName
				+ ", paramValue=" + paramValue + ", paramRet=" + paramRet + "]";
	}
	
	

}
