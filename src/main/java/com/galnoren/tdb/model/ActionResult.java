package com.galnoren.tdb.model;

import java.util.List;
import java.util.Map;

/**
 * 服务器返回结果
 */
public class ActionResult {
	private boolean success;
	private String message;
	private Map<String, String> mapList;
	private List<Map<String, String>> resultList;
	private int total;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Map<String, String> getMapList() {
		return mapList;
	}

	public void setMapList(Map<String, String> mapList) {
		this.mapList = mapList;
	}

	public List<Map<String, String>> getResultList() {
		return resultList;
	}

	public void setResultList(List<Map<String, String>> resultList) {
		this.resultList = resultList;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
