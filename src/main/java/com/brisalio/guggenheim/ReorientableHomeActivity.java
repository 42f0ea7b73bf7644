/*
 * Declares a HomeActivity subclass that adds nothing of its own.
 */
package com.brisalio.guggenheim;

public class ReorientableHomeActivity extends HomeActivity
{

}
