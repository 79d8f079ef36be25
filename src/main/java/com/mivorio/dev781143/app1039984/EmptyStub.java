/*
 * Declares a final class with no members, fields or behaviour.
 */
package com.mivorio.dev781143.app1039984;

public final class EmptyStub {
}
