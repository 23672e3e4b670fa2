/*
 * Collects pages of ShopInfo records in two structures: a list in arrival order and a SparseArray
 * keyed by shop id. The list serves index lookups, while the map serves id lookups and the loaded
 * count. totalCount and page drive getNextPage.
 */
package app.shop

import android.util.SparseArray
import app.core.SyLog

class ShopInfoArray {
    private var totalCount: Int = 0
    private var page: Int = 0
    private var shopsById: SparseArray<ShopInfo> = SparseArray<ShopInfo>()
    private var shops: ArrayList<ShopInfo> = ArrayList<ShopInfo>()

    constructor () {}

    constructor (totalCount: Int, page: Int) {
        this.totalCount = totalCount
        this.page = page
    }

    /**
     * Copies every shop, so changes to one array's items do not reach the other.
     */
    constructor (infoArray: ShopInfoArray) {
        totalCount = infoArray.totalCount
        page = infoArray.page

        val size = infoArray.shops.size
        for (i in 0..size-1) {
            val info = infoArray.shops[i].copy()
            shops.add(info)
            shopsById.append(info.getId(), info)
        }
    }

    /**
     * totalCount and page are taken from the incoming batch, and its ShopInfo objects are stored
     * without copying.
     */
    fun addAll(addedInfoArrary: ShopInfoArray) {
        totalCount = addedInfoArrary.totalCount
        page = addedInfoArrary.page

        for(info in addedInfoArrary.shops) {
            // A duplicate id is logged, and the later item replaces the earlier one in both the
            // map and the list, so the two counts stay equal.
            if (shopsById.get(info.getId()) != null) {
                SyLog.error("duplicated info:" + info.getId())
                shops[shops.indexOfFirst { it.getId() == info.getId() }] = info
            } else {
                shops.add(info)
            }
            shopsById.put(info.getId(), info)
        }
    }

    fun clear() {
        totalCount = 0
        page = 0
        shopsById.clear()
        shops.clear()
    }

    fun getShopAt(index: Int): ShopInfo {
        return shops[index]
    }

    fun getShopById(id: Int): ShopInfo? {
        return shopsById.get(id)
    }

    fun getNextPage(): Int {
        // Example: totalCount 45 with 20 shops loaded on page 1 gives 2; once 45 are loaded it
        // gives -1.
        return if (totalCount - shopsById.size() > 0)
            page + 1
        else
            -1
    }

    /**
     * Unlike addAll, a duplicate id keeps the existing shop and drops the new one.
     */
    fun addShop(info: ShopInfo) {
        val prevInfo = shopsById.get(info.getId())
        if (prevInfo == null) {
            shopsById.put(info.getId(), info)
            shops.add(info)
        } else {
            SyLog.debug("already existed info(" + info.getId() + ")")
        }
    }

    fun size(): Int {
        if(shopsById.size() != shops.size)
            SyLog.error("diff size:sArray("+shopsById.size()+"), array("+shops.size+")")

        // A size mismatch is only logged; callers always get the map size.
        return shopsById.size()
    }

    override fun toString(): String {
        return "totalCount:" + totalCount + ", page:" + page + ", curr data count:" + shopsById.size() + "," + shops.size
    }
}
