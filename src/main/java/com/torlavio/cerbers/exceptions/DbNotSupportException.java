/*
 * Checked exception, carrying only a message, for an unsupported database type.
 */
package com.torlavio.cerbers.exceptions;

public class DbNotSupportException extends Exception{
    public DbNotSupportException(String msg){super(msg);}

}
