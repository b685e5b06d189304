/*
 * Package-private roles: independent, head, intermediate and final.
 */
package com.elbeno.xbrl.om.formula.util;

enum VariableType{
    INDEPENDENT, HEAD, INTERMEDIATE, FINAL
}
