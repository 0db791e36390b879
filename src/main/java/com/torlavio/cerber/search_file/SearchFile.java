/*
 * Holds three lookup tables (first names, last names and cities) plus a version string, and writes
 * them through custom Java serialization. Each table is a pair of parallel lists, where index i of
 * the name list and index i of the value list come from the same map entry. setType fills one pair
 * from a SortedMap. writeObject and readObject must handle the same seven objects in the same
 * order.
 */
package com.torlavio.cerber.search_file;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import lombok.Getter;

@Getter
public class SearchFile implements Serializable {

    private ArrayList<String> firstNamesList = new ArrayList<>();
    private ArrayList<Double> firstNamesValues = new ArrayList<>();

    private ArrayList<String> lastNamesList = new ArrayList<>();
    private ArrayList<Double> lastNamesValues = new ArrayList<>();

    private ArrayList<String> citiesList = new ArrayList<>();
    private ArrayList<Double> citiesValues = new ArrayList<>();

    /**
     * Stays null until setVersion is called or a stream is read.
     */
    private String version = null;

    public SearchFile() {
    }

    /**
     * The keys and values are copied in the map's ascending key order, which keeps the two lists
     * aligned. For example, {"Ann"=0.2, "Bob"=0.5} becomes ["Ann","Bob"] and [0.2,0.5]. The
     * ArrayList casts succeed because both lists are created as ArrayList. A null type makes the
     * switch throw NullPointerException.
     */
    public void setType(Type type, SortedMap<String, Double> treeMap) {
        List<Double> values = new ArrayList<>(treeMap.values());
        List<String> keys = new ArrayList<>(treeMap.keySet());

        switch (type) {
            case FIRSTNAME -> {
                firstNamesList = (ArrayList<String>) keys;
                firstNamesValues = (ArrayList<Double>) values;
            }
            case LASTNAME -> {
                lastNamesList = (ArrayList<String>) keys;
                lastNamesValues = (ArrayList<Double>) values;
            }
            case CITY -> {
                citiesList = (ArrayList<String>) keys;
                citiesValues = (ArrayList<Double>) values;
            }
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


    /**
     * Only these seven objects go into the stream, because defaultWriteObject is not called. The
     * order here defines the format that readObject expects.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(firstNamesList);
        out.writeObject(firstNamesValues);
        out.writeObject(lastNamesList);
        out.writeObject(lastNamesValues);
        out.writeObject(citiesList);
        out.writeObject(citiesValues);
        out.writeObject(version);
    }

    /**
     * Reads the objects back in exactly the order writeObject wrote them. Reordering either method
     * would put values into the wrong fields or cause a ClassCastException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        firstNamesList = (ArrayList<String>) in.readObject();
        firstNamesValues = (ArrayList<Double>) in.readObject();
        lastNamesList = (ArrayList<String>) in.readObject();
        lastNamesValues = (ArrayList<Double>) in.readObject();
        citiesList = (ArrayList<String>) in.readObject();
        citiesValues = (ArrayList<Double>) in.readObject();
        version = (String) in.readObject();
    }

    public enum Type {
        FIRSTNAME, LASTNAME, CITY
    }

}
