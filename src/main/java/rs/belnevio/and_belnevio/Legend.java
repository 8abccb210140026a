package rs.belnevio.and_belnevio;

/**
 * One legend image of a layer. Two legends are equal when layer id, layer name and image URL are,
 * so the list checks in MapActivity find a legend that is already shown.
 */
public class Legend {

    int id;
    String name;
    String url;

    public Legend(int id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Legend)) {
            return false;
        }
        Legend legend = (Legend) o;
        return id == legend.id && name.equals(legend.name) && url.equals(legend.url);
    }

    @Override
    public int hashCode() {
        return (id * 31 + name.hashCode()) * 31 + url.hashCode();
    }
}
