/*
 * Empty class that declares no fields or methods.
 */
package com.dianping.codelog;

public class CodeLogHandler {
}
