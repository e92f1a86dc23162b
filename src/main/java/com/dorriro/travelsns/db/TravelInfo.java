/*
 * Empty class with no members; DataHelper creates no table for it.
 */
package com.dorriro.travelsns.db;

public class TravelInfo {
}
