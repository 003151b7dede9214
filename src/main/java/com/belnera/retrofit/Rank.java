/*
 * Ranking entry: current and previous rank, a user's names and a unit count.
 */
package com.belnera.retrofit;

public class Rank {
    public int curerrentRank;
    public int previousRank;
    public String firstName;
    public String lastName;
    public int units;
}
