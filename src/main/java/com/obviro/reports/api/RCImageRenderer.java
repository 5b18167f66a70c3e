package com.obviro.reports.api;

/**
 * Marks a report value that is drawn as an icon.
 */
public class RCImageRenderer {
}
