package si.quasara.common.data;

/**
 * Id and name of an entity, for lists and choices that need not load the entity. Two summaries
 * are equal when their ids are equal; the name is shown.
 */
public class IdNameSummary implements HasName {

    private final Long id;
    private final String name;

    public IdNameSummary(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdNameSummary && id != null && id.equals(((IdNameSummary) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
