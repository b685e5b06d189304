/*
 * Outcome states for a stored query, shown and coloured by StoredQueryPanel.
 */
package com.elbeno.xbrl.retrieve.gui;

enum QueryResult {UNDEFINED,OK,ERROR};
