/*
 * Lets the user pick a shop in a ShopSearchFragment and hands the choice back to the caller as an
 * activity result. The fragment's selection listener moves to the main thread, writes the shop's
 * id and name under the companion keys, sets RESULT_OK and finishes. The fragment is created or
 * restored in onCreate, hidden in onResumeSetup and told of each pause.
 */
package kr.co.solrerio.android.solrerio.ui.shop_search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import app.base.BaseActivity
import app.base2.UiStyleActivity.TopUiStyle
import app.shop.ShopInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kr.co.solrerio.android.solrerio.R

class SelectShopActivity: BaseActivity() {
    companion object {
        private val shopGuidExtraKey = "ResultIntentExtraKeySsaShopGuid"
        private val shopNameExtraKey = "ResultIntentExtraKeySsaShopName"
        
        /**
         * Callers read the result extras with these getters, so the keys always match what
         * returnShop writes.
         */
        fun getGuidExtraKey() = shopGuidExtraKey
        fun getNameExtraKey() = shopNameExtraKey
    }
    
    /**
     * Set in onCreate before onResumeSetup or onPause can read it.
     */
    private lateinit var _mainFragment : ShopSearchFragment
    
    private fun returnShop(shop: ShopInfo) {
        val result = Intent().apply {
            putExtra(shopGuidExtraKey, shop.getId())
            putExtra(shopNameExtraKey, shop.getName())
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }
    
    
    override fun defaultUiStyle(): TopUiStyle {
        return TopUiStyle.ActionBarDefault
    }
    
    override fun onResumeSetup() {
        _mainFragment.hide()
    }
    
    private fun newShopSearchFragment() = ShopSearchFragment(object: ShopSearchFragment.ShopSelectListener{
        override fun onShopSelected(shop: ShopInfo) {
            // return the selected shop on the main thread
            GlobalScope.launch(Dispatchers.Main) {
                returnShop(shop)
            }
        }
    })
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which re-creates saved fragments, so a restored
        // ShopSearchFragment also gets the selection listener.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className == ShopSearchFragment::class.java.name) newShopSearchFragment()
                else super.instantiate(classLoader, className)
        }
        super.onCreate(savedInstanceState)
        
        setContentView(ConstraintLayout(this).apply {
            setBackgroundColor(ResourcesCompat.getColor(resources, R.color.def_white, null))
        })
        
        // Reusing the fragment found by tag after re-creation keeps a second copy from being added
        // over it.
        val restored = supportFragmentManager.findFragmentByTag("ShopSearchActivityFragment") as? ShopSearchFragment
        _mainFragment = restored ?: newShopSearchFragment()
        if (restored == null) supportFragmentManager.beginTransaction()
            .add(android.R.id.content, _mainFragment, "ShopSearchActivityFragment")
            .disallowAddToBackStack()
            .commit()
        
        setTitleResId(R.string.top_title__findshop)
    }
    
    override fun onPause() {
        super.onPause()
        // Runs after the activity's own pause handling.
        _mainFragment.handlePause()
    }
}
