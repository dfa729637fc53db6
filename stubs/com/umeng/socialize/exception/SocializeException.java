// Stand-in for the Umeng social SDK: an error of a sign-in.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
}
