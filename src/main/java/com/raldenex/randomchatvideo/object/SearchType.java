/*
 * Filters for finding users: everyone, male, female, or shared interests.
 */
package com.raldenex.randomchatvideo.object;

public enum SearchType {
    ALL,
    MALE,
    FEMALE,
    SAME_INTERESTS
}
