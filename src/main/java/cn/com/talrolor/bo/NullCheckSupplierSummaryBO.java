/*
 * Holds summary counts for one account and supplier pair: success and fail, hit and miss, and a
 * cache count. Every value is a nullable wrapper set independently by the caller. The class
 * enforces no relation between the counts, so totals must be checked where the object is filled.
 */
package cn.com.talrolor.bo;

public class NullCheckSupplierSummaryBO {

    private String spId;

    /**
     * Together with spId, this field identifies the row; equals and hashCode are not overridden,
     * so two objects with the same pair are still distinct in sets and maps.
     */
    private String supplier;

    private Long success;

    private Long fail;

    private Long hitNum;

    private Long missNum;

    /**
     * This count appears only in the supplier-level summary and has no matching field in the
     * per-account summary.
     */
    private Long cacheNum;

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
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

    public Long getCacheNum() {
        return cacheNum;
    }

    public void setCacheNum(Long cacheNum) {
        this.cacheNum = cacheNum;
    }

    /**
     * Prints every field, including the supplier and the cache count.
     */
    @Override
    public String toString() {
        return "NullCheckSupplierSummaryBO{" +
                "spId='" + spId + '\'' +
                ", supplier='" + supplier + '\'' +
                ", success=" + success +
                ", fail=" + fail +
                ", hitNum=" + hitNum +
                ", missNum=" + missNum +
                ", cacheNum=" + cacheNum +
                '}';
    }
}
