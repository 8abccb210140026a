/*
 * Pairs a JSON record with a flag that KatastarAdapter reads to pick its row suffix.
 */
package rs.belnevio.and_belnevio;

import org.json.JSONObject;

public class KatastarObj {

    JSONObject object;
    /**
     * Boxed, so it can be null; the adapter treats null like FALSE.
     */
    Boolean isParcela;

    public KatastarObj(JSONObject object, Boolean isParcela) {
        this.object = object;
        this.isParcela = isParcela;
    }

    public JSONObject getObject() {
        return object;
    }

    public void setObject(JSONObject object) {
        this.object = object;
    }

    public Boolean getParcela() {
        return isParcela;
    }

    public void setParcela(Boolean parcela) {
        isParcela = parcela;
    }
}
