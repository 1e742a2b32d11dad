// Stand-in for the host: the PelvaRo mod's rank ladder, Villager at tier 0.
package pelvaro.Mathioks.Ranks;

public enum NarutoRank {
    VILLAGER("Villager", "Villager", 0),
    GENIN("Genin", "Genin", 1),
    CHUNIN("Chunin", "Chunin", 2),
    JONIN("Jonin", "Jonin", 3),
    KAGE("Kage", "Kage", 4);

    private final String id;
    private final String displayName;
    private final int tier;

    NarutoRank(String id, String displayName, int tier) {
        this.id = id;
        this.displayName = displayName;
        this.tier = tier;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public int getTier() { return tier; }

    /** The rank with this id, ignoring case; null if there is none. */
    public static NarutoRank fromId(String id) {
        for (NarutoRank rank : values()) {
            if (rank.id.equalsIgnoreCase(id)) return rank;
        }
        return null;
    }
}
