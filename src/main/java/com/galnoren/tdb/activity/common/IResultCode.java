package com.galnoren.tdb.activity.common;

/**
 * 结果码
 */
public interface IResultCode {
}
