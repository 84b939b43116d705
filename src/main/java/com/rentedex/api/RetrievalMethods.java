/*
 * Declares three retrieval method constants: OnChange, OnInterval and Synchronized.
 */
package com.rentedex.api;

public enum RetrievalMethods {OnChange, OnInterval, Synchronized}
