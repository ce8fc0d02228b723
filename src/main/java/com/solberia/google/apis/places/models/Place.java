/*
 * Models a place prediction with a description, ids, a reference, types, matched substrings and
 * terms, which Gson fills through Expose and SerializedName. containTerm scans the terms list to
 * test for a case-insensitive match.
 */
package com.solberia.google.apis.places.models;

import com.solberia.google.apis.commons.models.MatchedSubstring;
import com.solberia.google.apis.commons.models.Term;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Place implements Serializable{

    @Expose
    public String description;
    @Expose
    public String id;
    @SerializedName("place_id")
    @Expose
    public String placeId;
    @Expose
    public String reference;
    @Expose
    public List<String> types = new ArrayList<String>();
    @SerializedName("matched_substrings")
    @Expose
    public List<MatchedSubstring> matchedSubstrings = new ArrayList<MatchedSubstring>();
    @Expose
    public List<Term> terms = new ArrayList<Term>();

    /**
     * Lowercases both sides with the default locale and returns on the first equal term, so
     * "Paris" matches a term "paris"; an empty list gives false, and a null argument or null term
     * value throws NullPointerException.
     */
    public boolean containTerm(String value){
        for(Term t:terms){
            if(t.value.toLowerCase().equals(value.toLowerCase()))
                return true;
        }
        return false;
    }

}
