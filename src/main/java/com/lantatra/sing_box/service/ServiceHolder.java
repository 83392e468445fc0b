/*
 * Declares an empty final class with no fields or methods.
 */
package com.lantatra.sing_box.service;

public final class ServiceHolder {
}
