/*
 * Checked exception signalling that a polled condition stayed false through every allowed retry.
 */
package com.lanlafen.mi.n6platform.excel.common.utils.retry;

public class MaxRetryException extends Exception {
}
