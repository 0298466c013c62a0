/*
 * Runs the main screen of an SSTP VPN client. It shows account details, lets the user pick one or
 * several areas from a server-supplied list in an end-side drawer, and starts or stops
 * SstpVpnService by sending intents that carry a VpnAction. The service reports back through local
 * broadcasts; the receiver updates the connect and switch-IP buttons, polls for the exit IP, and
 * decides whether to retry, turn off wifi or show the log. Settings, the chosen area and
 * connection parameters all live in the shared `store` preferences, and conn() writes HOST,
 * AREANAME, USERNAME and PASSWORD there before it asks for a connect. The switch-IP button's
 * selected flag marks a disconnect that should be followed by a reconnect, and conn() clears that
 * flag again.
 */
package com.velvinix.sclient.app.main

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import bbx.sclient.PreferenceKey
import bbx.sclient.SstpVpnService
import bbx.sclient.VpnAction

import com.velvinix.sclient.R
import com.velvinix.sclient.base.BaseActivity
import com.velvinix.sclient.event.VpnEvent
import com.velvinix.sclient.model.Area
import com.velvinix.sclient.model.AreaAdper

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Timer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray

class MainActivity : BaseActivity() {

    /**
     * Bound to `list` in onCreate; every change to the Area objects or to `list` is followed by
     * notifyDataSetChanged so the rows redraw.
     */
    var adapter:AreaAdper? = null
    /**
     * Set to true when the user presses the connect button and cleared by the connected broadcast.
     * While it is true, an error broadcast neither turns off wifi nor schedules an automatic
     * reconnect.
     */
    var isManual: Boolean = false
    /**
     * Non-null while periodic IP switching is scheduled. conn() only schedules a new task when
     * this is null, and it cancels and clears the task on a user disconnect.
     */
    var reConnTimerTask: ReConnTimerTask? = null
    /**
     * One timer serves the whole activity. It is cancelled in onDestroy, and a cancelled Timer
     * rejects any further schedule calls.
     */
    val timer = Timer()
    /**
     * Kept so onDestroy can unregister the receiver that onCreate builds as a local variable.
     */
    var localBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Counts automatic reconnects since the last successful connect. The error branch retries only
     * while this is below 3, so attempts 0, 1 and 2 run and the fourth failure gives up.
     */
    var reconn: Int = 0
    /**
     * srcList holds every area from the last getAreas result. `list` is the filtered subset the
     * adapter shows; reload() rebuilds it, and it shares the same Area objects.
     */
    val srcList = ArrayList<Area>()
    val list = ArrayList<Area>()
    /**
     * Trimmed search substring; an empty value turns off name filtering in reload().
     */
    var searchText:String = ""
    /**
     * Names of the chosen areas, restored from the comma-joined "area" preference and later pruned
     * by loadData to areas that are online.
     */
    var selectNames = ArrayList<String>()
    /**
     * Stays empty until fetchLocalIp's callback fills it in.
     */
    var localIp = ""
    /**
     * Last exit IP and area name reported after a connect. They are shown only once the polling
     * job finishes.
     */
    var useIp = "0.0.0.0"
    var useName = "- - - -"

    // Fired by the reconnect timer to switch to another IP
    val handle: Handler = object : Handler() {
        // The message content is ignored: any message simulates a tap on switch-IP, which starts
        // the disconnect-then-reconnect cycle.
        override fun handleMessage(msg: Message) {
            findViewById<Button>(R.id.button_switch_ip).callOnClick()
        }
    };

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sent before super.onCreate, so the screen asks the service to drop any running
        // connection and starts from the disconnected state.
        startVpnService(VpnAction.ACTION_DISCONNECT)
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_main);
        this.findViewById<DrawerLayout>(R.id.pageMaindrawer)
            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        findViewById<TextView>(R.id.textview_user).text = "账        号: "+store.getString("user","")
        findViewById<TextView>(R.id.textview_conns).text = "连  接  数: "+app().userInfo?.getString("max_conn")
        var endtime: Long? = app().userInfo?.getLong("end_time")
        // end_time is in seconds and SimpleDateFormat needs milliseconds; for example, 1700000000
        // becomes 1700000000000.
        endtime = endtime?.times(1000)
        findViewById<TextView>(R.id.textview_endtime).text = "到期时间: "+SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                endtime).toString()

        GlobalScope.launch(Dispatchers.IO){
            // Runs on the IO dispatcher so the network lookup stays off the main thread.
            fetchLocalIp(this@MainActivity)
        }
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this)

        selectNames.clear()
        // Fall back to 3 seconds for the reconnect delay and 30 seconds for the IP-switch interval
        // when nothing has been saved yet.
        var autoConnDelay:String? = store.getString("dxzdcl","3")
        var autoReConnTime:String? = store.getString("zdqhip","30")
        val autoConnChecked = store.getBoolean("dxzdcl_check",false)
        val autoReConnChecked = store.getBoolean("zdqhip_check",false)
        findViewById<EditText>(R.id.editTextNumber).setText(autoConnDelay)
        findViewById<EditText>(R.id.txtReConnTime).setText(autoReConnTime)
        findViewById<Switch>(R.id.autoConn).isChecked = autoConnChecked
        findViewById<Switch>(R.id.autoReConn).isChecked = autoReConnChecked

        var selected = store.getString("area","").toString()
        // The "area" value holds a single name or comma-joined names; "A, B," yields A and B, and
        // empty pieces are dropped.
        selected.trim().split(",").forEach {
            if(it.isNotEmpty())
                selectNames.add(it.trim())
        }

        findViewById<Button>(R.id.button_select_area).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val button = findViewById<Button>(R.id.button_conn)
                // The drawer only opens while the connect button shows its idle label, so the area
                // cannot change during a connection or a connection attempt.
                if(button.text != getString(R.string.button_conn_text)){
                    return
                }
                findViewById<DrawerLayout>(R.id.pageMaindrawer).openDrawer(GravityCompat.END)
            }
        })

        findViewById<Button>(R.id.textview_ip).setOnClickListener {
            if(findViewById<Button>(R.id.textview_ip).text == "0.0.0.0"){
                Toasty.error(this@MainActivity, "尚未连接", Toast.LENGTH_SHORT, true).show()
                return@setOnClickListener
            }
            GlobalScope.launch(Dispatchers.Main) {
                getIp(object : Function2<String, String, Unit> {
                    override fun invoke(p1: String, p2: String) {
                        findViewById<TextView>(R.id.warnTitle).text = "当前连接信息(" + p1 + ")"
                        findViewById<TextView>(R.id.userip_local).text = p2
                    }
                })
            }
            // The panel becomes visible at once; the coroutine above fills in its title and IP
            // when getIp calls back.
            findViewById<LinearLayout>(R.id.cntInfo).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.button_exit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("是否要退出登录？")
                    .setPositiveButton("是", object :DialogInterface.OnClickListener{
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            // After asking for a disconnect, the coroutine checks every 1000 ms
                            // until the update broadcast has restored the idle label. Only then
                            // does it wipe all stored preferences and close the screen, so the
                            // service is asked to disconnect before the stored connection
                            // parameters are cleared.
                            startVpnService(VpnAction.ACTION_DISCONNECT)
                            GlobalScope.launch {
                                while(true) {
                                    if(findViewById<Button>(R.id.button_conn).text == getString(R.string.button_conn_text))
                                        break
                                    delay(1000)
                                }
                                store.edit().clear().apply()
                                finish()
                            }
                        }
                    })
                    .setNegativeButton("否",null).show()
            }
        })

        // The drawer stays locked closed while shut, so an edge swipe cannot open it and the
        // select-area button is the only way in. Once open, it is unlocked so a swipe can close
        // it.
        this.findViewById<DrawerLayout>(R.id.pageMaindrawer)
            .addDrawerListener(object :DrawerLayout.DrawerListener{
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                }

                override fun onDrawerOpened(drawerView: View) {
                    findViewById<DrawerLayout>(R.id.pageMaindrawer)
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                }

                override fun onDrawerClosed(drawerView: View) {
                    findViewById<DrawerLayout>(R.id.pageMaindrawer)
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                }

                override fun onDrawerStateChanged(newState: Int) {
                }

            })

        // Shown in place of the list whenever `list` has no items, for example while loadData has
        // not yet returned or when a search matches nothing.
        findViewById<ListView>(R.id.listveiw).emptyView = findViewById<TextView>(R.id.areasemtpy)

        // The adapter is bound to the still-empty `list` first; loadData fills it through
        // reload().
        adapter = AreaAdper(list,this@MainActivity)
        findViewById<ListView>(R.id.listveiw).adapter = adapter
        loadData()

        findViewById<EditText>(R.id.editTextSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear toggle's checked state mirrors whether there is search text, and every
                // edit filters the list again.
                if(TextUtils.isEmpty(s)){
                    (findViewById<ToggleButton>(R.id.clearsearch)).setChecked(false)
                    searchText = ""
                }else{
                    (findViewById<ToggleButton>(R.id.clearsearch)).setChecked(true)
                    searchText = s.toString().trim()
                }
                reload()
            }
        })

        findViewById<ToggleButton>(R.id.clearsearch).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked == false){
                // Clearing the text triggers onTextChanged with empty input, which resets
                // searchText and reloads the list.
                findViewById<EditText>(R.id.editTextSearch).setText(null)
            }
        }

        findViewById<Button>(R.id.reloadlist).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                loadData()
            }
        })

        findViewById<CheckBox>(R.id.selectAll).setOnCheckedChangeListener { buttonView, isChecked ->
            for((k,v) in list.withIndex()){
                // Offline areas are always unchecked. Only rows in the filtered `list` change;
                // areas hidden by the search keep their previous state.
                if(!v.status!!){
                    v.checked = false
                    continue
                }
                v.checked = isChecked
            }
            adapter?.notifyDataSetChanged()
        }

        findViewById<CheckBox>(R.id.selectMore).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                findViewById<LinearLayout>(R.id.linearLayout4).visibility = View.VISIBLE
                findViewById<ListView>(R.id.listveiw).setPadding(0,0,0,findViewById<LinearLayout>(R.id.linearLayout4).height)
                adapter?.checkWidth = dip2px(35)
            }else{
                adapter?.checkWidth = 0
                findViewById<LinearLayout>(R.id.linearLayout4).visibility = View.INVISIBLE
                findViewById<ListView>(R.id.listveiw).setPadding(0,0,0,0)
            }
            reload()
        }

        findViewById<ListView>(R.id.listveiw).onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The adapter keeps its ViewHolder in the row's tag; taps on offline rows are
                // ignored.
                var viewHolder: AreaAdper.ViewHolder = view?.tag as AreaAdper.ViewHolder
                if(!list[position].status!!)
                    return
                // In single mode the tapped area becomes the only stored choice, only its row is
                // marked checked, and the drawer closes.
                if (!findViewById<CheckBox>(R.id.selectMore).isChecked) {
                    store.edit().putString("area", list[position].name).apply()
                    findViewById<Button>(R.id.button_select_area).text = list[position].name
                    selectNames.clear()
                    selectNames.add(list[position].name!!)

                    for ((k, v) in list.withIndex()) {
                        v.checked = (k == position)
                    }
                    findViewById<DrawerLayout>(R.id.pageMaindrawer).closeDrawer(GravityCompat.END)
                    adapter?.notifyDataSetChanged()
                } else {
                    // In multi mode the tap only toggles the row, and the choice is saved when the
                    // confirm button is pressed.
                    viewHolder.check!!.toggle()
                    list[position].checked = viewHolder.check!!.isChecked
                    adapter?.notifyDataSetChanged()
                }
            }
        }

        findViewById<Button>(R.id.selectOk).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val names = mutableListOf<String>()
                // Only rows in the filtered `list` count, so checked areas hidden by the current
                // search are left out.
                for((k,v) in list.withIndex()){
                    if(v.checked!! && v.status!!){
                        if(v.name != null) {
                            names.add(v.name!!)
                        }
                    }
                }
                // No names shows an error toast. One name is stored as is. Several are joined with
                // commas, so "A", "B" and "C" are stored as "A,B,C" and the button shows a count
                // of 3.
                when(names.size){
                    0 ->{
                        Toasty.error(this@MainActivity, "请选择地区！", Toast.LENGTH_SHORT, false).show()
                    }
                    1 -> {
                        store.edit().putString("area", names[0]).apply()
                        findViewById<Button>(R.id.button_select_area).text = names[0]
                        selectNames.clear()
                        selectNames.addAll(names)
                        findViewById<DrawerLayout>(R.id.pageMaindrawer).closeDrawer(GravityCompat.END)
                    }else ->{
                    store.edit().putString("area", names.joinToString(",")).apply()
                    findViewById<Button>(R.id.button_select_area).text = "已选择 " + names.size + " 个地区"
                    selectNames.clear()
                    selectNames.addAll(names)
                    findViewById<DrawerLayout>(R.id.pageMaindrawer).closeDrawer(GravityCompat.END)}
                }
            }
        })

        findViewById<Switch>(R.id.autoConn).setOnCheckedChangeListener { buttonView, isChecked ->
            findViewById<EditText>(R.id.editTextNumber).isEnabled = isChecked
        }

        // Auto-close and auto-reconnect exclude each other: turning auto-close on forces
        // auto-reconnect off and disables its switch.
        findViewById<Switch>(R.id.autoClose).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked == true) {
                findViewById<Switch>(R.id.autoConn).isChecked = false
                findViewById<EditText>(R.id.editTextNumber).isEnabled = false
            }
            findViewById<Switch>(R.id.autoConn).isEnabled = !isChecked
        }

        findViewById<EditText>(R.id.editTextNumber).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Any value below 3 is reset to "3". Writing "3" fires this listener again, but
                // that value passes, so the reset does not repeat.
                if (findViewById<EditText>(R.id.editTextNumber).text.toString().length > 0 && findViewById<EditText>(R.id.editTextNumber).text.toString().toInt() < 3
                ) {
                    Toasty.error(this@MainActivity, "自动重连不能小于3秒！", Toast.LENGTH_SHORT, false).show()
                    findViewById<EditText>(R.id.editTextNumber).setText("3")
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        findViewById<EditText>(R.id.txtReConnTime).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // A value below 3 is replaced by "30"; for example, "2" becomes "30" while "10" is
                // kept.
                if (findViewById<EditText>(R.id.txtReConnTime).text.toString().length > 0 && findViewById<EditText>(R.id.txtReConnTime).text.toString().toInt() < 3
                ) {
                    Toasty.error(this@MainActivity, "自动切换ip间隔不能小于30秒！", Toast.LENGTH_SHORT, false).show()
                    findViewById<EditText>(R.id.txtReConnTime).setText("30")
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        findViewById<Button>(R.id.button_conn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The settings are saved on every press, whether it connects or disconnects.
                // isManual stops the next error from triggering automatic handling until a
                // connection succeeds.
                this@MainActivity.isManual = true;
                store.edit()
                    .putString("dxzdcl",findViewById<EditText>(R.id.editTextNumber).text.toString())
                    .putString("zdqhip",findViewById<EditText>(R.id.txtReConnTime).text.toString())
                    .putBoolean("dxzdcl_check", findViewById<Switch>(R.id.autoConn).isChecked)
                    .putBoolean("zdqhip_check", findViewById<Switch>(R.id.autoReConn).isChecked)
                    .apply()

                conn()
            }
        })

        findViewById<Button>(R.id.button_switch_ip).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                (v as Button).isSelected = true
                findViewById<Button>(R.id.button_conn).isEnabled = false
                findViewById<Button>(R.id.button_switch_ip).isEnabled = false
                findViewById<Button>(R.id.button_conn).text = "断开中"
                findViewById<Button>(R.id.button_switch_ip).text = "切换IP中"
                startVpnService(VpnAction.ACTION_DISCONNECT)
            }
        })

        val localBroadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        // This local variable shadows the field of the same name; the field is assigned at the end
        // of onCreate.
        var localBroadcastReceiver:BroadcastReceiver = object : BroadcastReceiver(){
            override fun onReceive(p0: Context?, p1: Intent?) {
                when{
                    p1?.action == VpnAction.ACTION_CONNECTED.value ->{
                        // On success the connect button turns into a red disconnect button, and
                        // the retry count and manual flag are reset for the next failure.
                        findViewById<Button>(R.id.button_conn).background = getDrawable(R.drawable.btn_bg_red)
                        findViewById<Button>(R.id.button_conn).isEnabled = true
                        findViewById<Button>(R.id.button_conn).text = getString(R.string.button_close_text)
                        findViewById<Button>(R.id.button_switch_ip).isEnabled = true
                        findViewById<Button>(R.id.button_switch_ip).isSelected = false
                        reconn = 0
                        isManual = false


                        // Polls the exit IP until one other than the local IP is reported
                        val job = GlobalScope.launch {
                            var serverIp:String? = store.getString("HOST","");
                            var num = 0
                            var flag = false
                            delay(1000)
                            while (num <= 1) {
                                // Polling stops as soon as switch-IP is disabled, which the update
                                // and error branches do when the link goes down or a switch
                                // begins.
                                if(!findViewById<Button>(R.id.button_switch_ip).isEnabled)
                                    break
                                getIp(object : Function2<String, String, Unit> {
                                    override fun invoke(p1: String, p2: String) {
                                        if(p2 != localIp) {
                                            if(p2 == serverIp)
                                                num ++
                                            useIp = p2
                                            useName = p1
                                            flag = true
                                        }
                                    }
                                })
                                // The first IP that differs from localIp ends the loop; otherwise
                                // it waits 3000 ms and asks again.
                                if(flag)
                                    break
                                delay(3000)
                            }
                        }
                        // Runs on the main thread after polling ends. If the link dropped
                        // meanwhile, it shows the placeholders instead of a stale IP.
                        GlobalScope.launch(Dispatchers.Main) {
                            job.join()

                            if(!findViewById<Button>(R.id.button_switch_ip).isEnabled){
                                findViewById<Button>(R.id.textview_ip).text = "0.0.0.0"
                                findViewById<TextView>(R.id.textView_areaname).text = "- - - -"
                                return@launch
                            }
                            findViewById<Button>(R.id.textview_ip).text = useIp
                            findViewById<TextView>(R.id.textView_areaname).text = useName
                        }
                        findViewById<Button>(R.id.button_switch_ip).text = "重连";
                        Toasty.success(applicationContext, "连接成功",Toast.LENGTH_SHORT, false).show()
                    }
                    p1?.action == VpnAction.ACTION_UPDATE.value ->{
                        // A selected switch-IP button means this disconnect was requested by a
                        // switch or an automatic retry, so conn() runs again after 2000 ms instead
                        // of the UI returning to idle.
                        if(findViewById<Button>(R.id.button_switch_ip).isSelected){
                            GlobalScope.launch(Dispatchers.Main) {
                                delay(2000)
                                conn();
                            };
                            return
                        }
                        // A plain disconnect returns both buttons and the labels to their idle
                        // state.
                        findViewById<Button>(R.id.button_switch_ip).isEnabled = false
                        findViewById<Button>(R.id.button_conn).background = getDrawable(R.drawable.btn_bg_success)
                        findViewById<Button>(R.id.button_conn).isEnabled = true
                        findViewById<Button>(R.id.textview_ip).text = "0.0.0.0"
                        findViewById<TextView>(R.id.textView_areaname).text = "- - - -"
                        findViewById<Button>(R.id.button_conn).text = getString(R.string.button_conn_text)
                    }
                    else ->{

                        // This branch handles every other action, which given the filter means the
                        // error action. If auto-close is on, wifi is turned off after 1000 ms.
                        // Because auto-close forces auto-reconnect off, this case then goes on to
                        // the give-up branch below.
                        if(!this@MainActivity.isManual && findViewById<Switch>(R.id.autoClose).isChecked ){
                            findViewById<Button>(R.id.button_switch_ip).isSelected = true
                            GlobalScope.launch(Dispatchers.Main) {
                                delay(1000)
                                closeNetwork()
                            };
                        }
                        // A retry sets the selected flag so that conn() skips its disconnect path,
                        // then waits for the configured delay and increments reconn before
                        // reconnecting.
                        if(!this@MainActivity.isManual && findViewById<Switch>(R.id.autoConn).isChecked && this@MainActivity.reconn < 3){
                            findViewById<Button>(R.id.button_switch_ip).isSelected = true
                            GlobalScope.launch (Dispatchers.Main){
                                // The field may have been emptied since conn() refilled it; that
                                // counts as conn()'s "3". "5" gives a 5000 ms wait.
                                var ts:Long = (findViewById<EditText>(R.id.editTextNumber).text.toString().toLongOrNull() ?: 3) * 1000
                                delay(ts)
                                reconn ++
                                conn()
                            }
                        }else {
                            // After giving up, the screen shows the service log from preferences,
                            // which conn() cleared at the start of the attempt.
                            findViewById<TextView>(R.id.connlog).visibility = View.VISIBLE
                            findViewById<Button>(R.id.button_switch_ip).isEnabled = false
                            findViewById<Button>(R.id.button_switch_ip).isSelected = false
                            findViewById<Button>(R.id.button_conn).background =
                                getDrawable(R.drawable.btn_bg_success)
                            findViewById<Button>(R.id.button_conn).isEnabled = true
                            findViewById<Button>(R.id.button_conn).text =
                                getString(R.string.button_conn_text)
                            findViewById<TextView>(R.id.connlog).text =
                                store.getString(PreferenceKey.LOG.value, "")
                        }
                    }
                }
            }

        }
        // Receives only the three VpnAction broadcasts the service sends through
        // LocalBroadcastManager.
        var intentFilter:IntentFilter = IntentFilter()
        intentFilter.addAction(VpnAction.ACTION_CONNECTED.value)
        intentFilter.addAction(VpnAction.ACTION_UPDATE.value)
        intentFilter.addAction(VpnAction.ACTION_ERROR.value)
        localBroadcastManager.registerReceiver(localBroadcastReceiver,intentFilter)
        this.localBroadcastReceiver = localBroadcastReceiver
    }

    /**
     * Rebuilds `list` from srcList. An area is dropped if its name lacks searchText as a
     * case-sensitive substring, or if it is hybrid while multi-select is on; for example, the
     * search "Tok" keeps "Tokyo 2".
     */
    private fun reload(){
        list.clear()
        val listTmp = mutableListOf<Area>()
        for ((k, v) in srcList.withIndex()) {
            var isAdd = true
            if (searchText.length > 0 && v.name?.indexOf(searchText)!! < 0) {
                isAdd = false
            } else if (findViewById<CheckBox>(R.id.selectMore).isChecked && v.hybrid!!) {
                isAdd = false
            }
            if (isAdd) {
                listTmp.add(v)
            }
        }
        list.addAll(listTmp)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Each JSON object must have name, online, hybrid and ip. online == 1 marks an area as
     * available and hybrid == 1 marks it as hybrid.
     */
    private fun loadData(){
        getAreas(object : Function1<JSONArray, Unit>{
            override fun invoke(areas: JSONArray) {
                srcList.clear()
                for(i in 0..areas.length()-1){
                    val data = areas.getJSONObject(i)
                    val name = data.getString("name")
                    val status = data.getInt("online") == 1
                    val hybrid = data.getInt("hybrid") == 1
                    val address = data.getString("ip")
                    val area = Area(name,address,status,hybrid)
                    // A saved choice is restored only if that area is online, so selectNames
                    // shrinks to online areas. With "A,B" saved and B offline, the button shows
                    // just "A".
                    if(this@MainActivity.selectNames.indexOf(name) >= 0 && status)
                        area.checked = true
                    srcList.add(area)
                }
                selectNames.clear()
                for(area in srcList){
                    if(area.checked == true)
                        selectNames.add(area.name!!)
                }
                when(selectNames.size){
                    0 ->{
                        findViewById<Button>(R.id.button_select_area).text = "选择地区"
                    }
                    1 -> {
                            findViewById<Button>(R.id.button_select_area).text = selectNames[0]
                    }else ->{
                    (findViewById<CheckBox>(R.id.selectMore)).isChecked = true
                    findViewById<Button>(R.id.button_select_area).text = "已选择 " + selectNames.size + " 个地区"
                }
                }
                (findViewById<CheckBox>(R.id.selectAll)).isChecked = false
                reload()
            }
        })
    }

    /**
     * Acts only when wifi is currently enabled.
     */
    internal fun closeNetwork(){
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if(wifiManager.isWifiEnabled)
            wifiManager.isWifiEnabled = false
    }
    /**
     * Toggles the connection: while connected and no switch is pending it disconnects; otherwise
     * it picks an area and starts a connection.
     */
    internal fun conn(){
        val button = findViewById<Button>(R.id.button_conn)
        // Refills an empty delay field with "3" so the error branch has a value to read.
        if(findViewById<EditText>(R.id.editTextNumber).text.length == 0){
            findViewById<EditText>(R.id.editTextNumber).setText("3")
        }
        // The connect button is disabled while connecting, so this path is reached from the
        // disconnect label. The timer task is cleared so the next session schedules a fresh one.
        if(!findViewById<Button>(R.id.button_switch_ip).isSelected && button.text != getString(R.string.button_conn_text)){
            reConnTimerTask?.cancel()
            reConnTimerTask = null
            startVpnService(VpnAction.ACTION_DISCONNECT)
            return;
        }
        findViewById<Button>(R.id.button_switch_ip).isSelected = false;
        var openArea:Area? = null;
        // One name picks the first online area with that name. Several names pick a random online,
        // checked area from srcList, including areas the current search hides.
        when(selectNames.size){
            0 -> {
                Toasty.error(this, "请选择地区！", Toast.LENGTH_SHORT, false).show()
                return
            }
            1 -> {
                openArea = srcList.firstOrNull { it.status!! && it.name == selectNames[0] }
            }else -> {
                var openAreas = mutableListOf<Area>();
                for((k,v) in srcList.withIndex()){
                    if(v.status!! && v.checked!!)
                        openAreas.add(v)
                }
                if(openAreas.isNotEmpty())
                    openArea = openAreas.random()
            }
        }

        if(openArea == null){
            Toasty.error(this, "请重新选择地区！", Toast.LENGTH_SHORT, false).show()
            return
        }

        // Clears the previous log, resets the labels and locks the connect button until a
        // broadcast arrives.
        store.edit().remove(PreferenceKey.LOG.value).apply()
        findViewById<Button>(R.id.textview_ip).text = "0.0.0.0"
        findViewById<TextView>(R.id.textView_areaname).text = "- - - -"
        findViewById<TextView>(R.id.connlog).visibility = View.GONE
        button.text = getString(R.string.button_conning_text)
        button.isEnabled = false
        // Writes the connection parameters, copied from the stored login keys, before the service
        // is asked to connect.
        this.store.edit()
            .putString("HOST", openArea.address)
            .putString("AREANAME", openArea.name)
            .putString("USERNAME", this.store.getString("user",""))
            .putString("PASSWORD", this.store.getString("passwd",""))
            .apply()

        // VpnService.prepare returns an intent only when the user still has to grant VPN consent.
        // Otherwise the same result handler is called directly with RESULT_OK, so both paths share
        // one connect route.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null)
        {
            startActivityForResult(vpnIntent, 0)
        }
        else
        {
            onActivityResult(0, Activity.RESULT_OK,null)
        }

        // The timer task is created once per session: while reConnTimerTask is non-null, later conn()
        // calls from IP switches reuse it. For an interval of "30", the first tick comes after
        // 30000 ms and then every 30000 ms.
        if(findViewById<Switch>(R.id.autoReConn).isChecked && this@MainActivity.reConnTimerTask == null){
            var ts:Long = findViewById<EditText>(R.id.txtReConnTime).text.toString().toLongOrNull() ?: 30
            this@MainActivity.reConnTimerTask = ReConnTimerTask(this@MainActivity.handle)
            timer.schedule(this@MainActivity.reConnTimerTask, ts*1000, ts*1000);
        }

    }

    /**
     * The request code is not checked; only an OK result sends the connect action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK)
        {
            startVpnService(VpnAction.ACTION_CONNECT)
        }
    }

    /**
     * Every service command carries the user's drop_im value as the "dropim" extra, which may be
     * null, and the VpnAction's string as the intent action.
     */
    internal fun startVpnService(action: VpnAction){
        val dropIm: String? = app().userInfo?.getString("drop_im")
        val intent = Intent(applicationContext, SstpVpnService::class.java).putExtra("dropim", dropIm)
            .setAction(action.value)
        startService(intent)
    }

    override fun onBackPressed() {
        // Back closes an open drawer; otherwise the task moves to the background, so the activity
        // is not finished and the connection keeps running.
        if(findViewById<DrawerLayout>(R.id.pageMaindrawer).isDrawerOpen(GravityCompat.END)) {
            findViewById<DrawerLayout>(R.id.pageMaindrawer).closeDrawer(GravityCompat.END)
        } else {
            moveTaskToBack(true)
        }
    }

    /**
     * Undoes the registrations made in onCreate and stops any pending reconnect ticks.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        localBroadcastReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        timer.cancel()
    }

    // The IP before any VPN is up; the connected branch waits for the exit IP to differ from it
    private suspend fun fetchLocalIp(activity: MainActivity) {
        activity.getIp { _, ip -> activity.localIp = ip }
    }

    @Subscribe(threadMode = ThreadMode. MAIN )
    fun onGetVpnEvent(event: VpnEvent)
    {
    }
}
