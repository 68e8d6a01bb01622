/*
 * Holds per-account summary counts: success and fail, plus hit and miss. No rule ties the pairs
 * together; for example, success plus fail need not equal hit plus miss, because each value is
 * whatever the caller sets.
 */
package cn.com.talrolor.bo;

public class NullCheckSpSummaryBO {

    private String spId;
    /**
     * Long wrappers let an unset count stay null, which differs from a real zero; unboxing a null
     * in arithmetic throws NullPointerException.
     */
    private Long success;
    private Long fail;
    private Long hitNum;
    private Long missNum;

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public Long getSuccess() {
        return success;
    }

    public void setSuccess(Long success) {
        this.success = success;
    }

    public Long getFail() {
        return fail;
    }

    public void setFail(Long fail) {
        this.fail = fail;
    }

    public Long getHitNum() {
        return hitNum;
    }

    public void setHitNum(Long hitNum) {
        this.hitNum = hitNum;
    }

    public Long getMissNum() {
        return missNum;
    }

    public void setMissNum(Long missNum) {
        this.missNum = missNum;
    }

    /**
     * Prints every field, with null counts shown as "null".
     */
    @Override
    public String toString() {
        return "NullCheckSpSummaryBO{" +
                "spId='" + spId + '\'' +
                ", success=" + success +
                ", fail=" + fail +
                ", hitNum=" + hitNum +
                ", missNum=" + missNum +
                '}';
    }
}
