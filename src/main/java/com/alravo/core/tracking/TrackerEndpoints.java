/*
 * Fills four public lists at class load, each the same way: a fixed list of encoded strings is
 * passed item by item through CacheFiles.decode and the results are kept in input order. The first
 * three groups hold six entries each and the fourth holds one; the fields are set once here and
 * read by other code as plain ArrayLists.
 */
package com.alravo.core.tracking;

import com.alravo.core.utils.CacheFiles;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Default tracker endpoint groups, stored encoded and decoded when the class loads.
 */
public abstract class TrackerEndpoints {
    public static final ArrayList firstEndpointGroup;
    public static final ArrayList secondEndpointGroup;
    public static final ArrayList thirdEndpointGroup;
    public static final ArrayList fourthEndpointGroup;

    static {
        // The order of entries here is the order of the decoded list, so callers that pick by
        // position get the same endpoint each run.
        List<String> encoded = CollectionsKt.listOf(new String[]{
                "aHR0cHM6Ly9ldS5tZXNoaWZ5LmNsb3Vk",
                "aHR0cHM6Ly9ldS5zd2FybWNsb3VkLm9yZw==",
                "aHR0cHM6Ly9ldS53ZWIzLWxhYi5jb206ODQ0Mw==",
                "aHR0cHM6Ly9ldS5nb29vZ29sLmNvbQ==",
                "aHR0cHM6Ly9ldS5wMnBlbmdpbmUubmV0",
                "aHR0cDovL2V1LnBlZXJodWIubmV0"
        });
        // Capacity is the source list's size, since listOf returns a Collection; the default 10 is
        // used only for other iterables.
        ArrayList decoded = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(encoded, 10));
        for (String item : encoded) {
            decoded.add(CacheFiles.decode(item));
        }
        // decoded is reassigned to a new list before each later group, so every field keeps its
        // own list.
        firstEndpointGroup = decoded;
        // encoded is reused for each group and followed by the same decode loop.
        encoded = CollectionsKt.listOf(new String[]{
                "aHR0cHM6Ly9oay5tZXNoaWZ5LmNsb3Vk",
                "aHR0cHM6Ly9oay5zd2FybWNsb3VkLm9yZw==",
                "aHR0cHM6Ly9oay53ZWIzLWxhYi5jb206MjA5Ng==",
                "aHR0cHM6Ly9oay5nb29vZ29sLmNvbQ==",
                "aHR0cHM6Ly9oay5wMnBlbmdpbmUubmV0",
                "aHR0cDovL2hrLnBlZXJodWIubmV0"
        });
        decoded = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(encoded, 10));
        for (String item : encoded) {
            decoded.add(CacheFiles.decode(item));
        }
        secondEndpointGroup = decoded;
        encoded = CollectionsKt.listOf(new String[]{
                "aHR0cHM6Ly91cy5tZXNoaWZ5LmNsb3Vk",
                "aHR0cHM6Ly91cy5zd2FybWNsb3VkLm9yZw==",
                "aHR0cHM6Ly91cy53ZWIzLWxhYi5jb206ODQ0Mw==",
                "aHR0cHM6Ly91cy5nb29vZ29sLmNvbQ==",
                "aHR0cHM6Ly91cy5wMnBlbmdpbmUubmV0",
                "aHR0cDovL3VzLnBlZXJodWIubmV0"
        });
        decoded = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(encoded, 10));
        for (String item : encoded) {
            decoded.add(CacheFiles.decode(item));
        }
        thirdEndpointGroup = decoded;
        // A single string, so this group's list holds one entry.
        encoded = CollectionsKt.listOf(
                "aHR0cHM6Ly9nei5jZG5ieWUuY29t"
        );
        decoded = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(encoded, 10));
        for (String item : encoded) {
            decoded.add(CacheFiles.decode(item));
        }
        fourthEndpointGroup = decoded;
    }
}
