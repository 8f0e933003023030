/*
 * An empty public class that declares no fields, constructors or methods.
 */
package com.welvirex.governorphilipkingps.views.util;

public class SystemUiHider {
}
