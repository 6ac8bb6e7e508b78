/*
 * Declares an empty class with no fields or methods; nothing runs here.
 */
package com.welnevik.codevo.mailservice;

public class MailRefresh {
}
