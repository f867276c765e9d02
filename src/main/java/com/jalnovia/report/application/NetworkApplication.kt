/*
 * Sets up process-wide services when the application starts. It stores the application context in
 * a static field, starts push and a Umeng pre-initialization, then reads a saved agreement flag.
 * Only when that flag is true does it run the rest of the third-party setup. initThird chains
 * Umeng sharing keys, the Baidu map, camera utilities and the image loader in that order. Being
 * public, initThird can also be invoked outside onCreate.
 */
package com.jalnovia.report.application

import android.content.Context
import android.os.Vibrator
import android.util.Log
import androidx.multidex.MultiDex
import com.jalnovia.report.util.MySharedpreferences
import com.jalnovia.report.util.camera.CameraUtils
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.common.BaiduMapSDKException
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.tencent.tauth.Tencent
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.UMShareAPI
import com.jalnovia.android.push.Push

class NetworkApplication : BaseApplication() {
    var mVibrator: Vibrator? = null

    override fun onCreate() {
        super.onCreate()

        //多分包
        MultiDex.install(this)

        // This is assigned before initThird because initBaiduMap and initImageLoader read this
        // companion field, and reading a lateinit property before assignment throws
        // UninitializedPropertyAccessException.
        context = applicationContext

        //推送
        Push.init(applicationContext)

        //友盟预初始化SDK
        UMConfigure.preInit(this, "YOUR_APP_SECRET", "umeng")


        // When the flag is false, none of the setup in initThird runs during startup.
        val isAgreeAgreement = MySharedpreferences.getBoolean("isAgreeAgreement")
        Log.i("-->", "isAgreeAgreement:" + isAgreeAgreement)
        // 同意协议后才初始化第三方SDK
        if (isAgreeAgreement) {
            initThird()
        }
    }

    fun initThird() {
        initUmengKey()

        initBaiduMap()
        CameraUtils.init()

        //图片加载
        initImageLoader(context)

    }


    private fun initUmengKey() {
        UMShareAPI.get(this)
        UMConfigure.init(
            this,
            "YOUR_UMENG_APP_KEY",
            "umeng",
            UMConfigure.DEVICE_TYPE_PHONE,
            ""
        )
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_APP_SECRET")
        PlatformConfig.setWXFileProvider("com.jalnovia.report.fileprovider")
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY")
        PlatformConfig.setQQFileProvider("com.jalnovia.report.fileprovider")
        Tencent.setIsPermissionGranted(true)
    }


    /**
     * Privacy agreement is set before initialize is called. A BaiduMapSDKException from initialize
     * or setApiKey is only logged, and setCoordType still runs afterwards.
     */
    private fun initBaiduMap() {
        //百度地图集成
        // 在使用 SDK 各组件之前初始化 context 信息，传入 ApplicationContext
        SDKInitializer.setAgreePrivacy(context, true)
        //在SDK各功能组件使用之前都需要调用，因此可以在Application中调用初始化
        try {
            SDKInitializer.initialize(context)
            SDKInitializer.setApiKey("YOUR_BAIDU_MAP_API_KEY")
        } catch (e: BaiduMapSDKException) {
            Log.e("-->", "baidu init error:" + e.message)
        }

        //设置使用的坐标类型为BD09LL
        SDKInitializer.setCoordType(CoordType.BD09LL)
    }

    companion object {
        const val TAG = "NetworkApplication"

        @JvmStatic
        lateinit var context: Context


        //图片缓存文件夹
        const val APP_FOLDER_NAME = TAG

        //初始化图片加载器
        fun initImageLoader(context: Context) {
            // Worked values: the thread priority is Thread.NORM_PRIORITY (5) minus 2, which is 3.
            // The memory cache is 2 * 1024 = 2048 bytes, and the disk cache is 50 * 1024 * 1024 =
            // 52,428,800 bytes.
            val config: ImageLoaderConfiguration.Builder = ImageLoaderConfiguration.Builder(
                context
            )
            //线程优先级
            config.threadPriority(Thread.NORM_PRIORITY - 2);
            //不缓存多张图片
            config.denyCacheImageMultipleSizesInMemory();
            //磁盘缓存文件个数
            config.discCacheFileCount(100);
            //内存缓存大小
            config.memoryCacheSize(2 * 1024)
            //线程池内加载的数量
            config.threadPoolSize(3)
            //将保存的时候的URI名称用MD5 加密
            config.diskCacheFileNameGenerator(Md5FileNameGenerator());
            //磁盘缓存大小50M
            config.diskCacheSize(50 * 1024 * 1024);
            // With LIFO, the most recently requested images are loaded first.
            config.tasksProcessingOrder(QueueProcessingType.LIFO);
            ImageLoader.getInstance().init(config.build())
        }

    }
}
