/*
 * Empty Serializable base type that the message body classes extend.
 */
package com.zw.common.domain.t809;

import java.io.Serializable;

public abstract class T809MsgBody implements Serializable {
}
