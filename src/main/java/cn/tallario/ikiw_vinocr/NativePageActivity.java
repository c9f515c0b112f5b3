/*
 * Full-screen camera activity that reads a 17-character VIN from either a live preview frame or a
 * gallery image and returns it to the caller. openCamera sets up the camera, the surface callbacks
 * and the sensor manager; onSensorChanged starts autofocus once the phone is held steady, and
 * onAutoFocus sets focus. When the scan button has set clickScan and focus is true, onPreviewFrame
 * hands the frame to a worker thread where handleImage converts, rotates and crops it, saves it
 * with saveImage and sends it to vinCode. A gallery pick goes through handleImageOnKitKat straight
 * to vinCode on its own worker, without saveImage. vinCode posts the image with the access_token
 * extra and, on a 17-character reading, sets the activity result to a JSON string of the saved
 * path and the value and finishes; its failures show a toast and dismiss the loading dialog.
 */
package cn.tallario.ikiw_vinocr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.tallario.ikiw_vinocr.base.DimenUtil;
import cn.tallario.ikiw_vinocr.utils.Base64Util;
import cn.tallario.ikiw_vinocr.utils.FileUtil;
import cn.tallario.ikiw_vinocr.utils.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Registers itself as surface, autofocus, preview-frame and accelerometer listener, so the camera
 * lifecycle is driven by the callbacks below.
 */
public class NativePageActivity extends Activity implements SurfaceHolder.Callback2,
        Camera.AutoFocusCallback, Camera.PreviewCallback, SensorEventListener {

    private Camera camera; // 相机对象


    private SurfaceHolder holder; // 画面管理器
    /**
     * Directory taken from the path extra; saveImage creates it if it is missing.
     */
    private String savePath; // 保存位置
    private String fileName; //文件URl
    /**
     * Static, so its value outlives a single activity instance; set by onSensorChanged just before
     * autoFocus and cleared by a successful focus or by sharp movement.
     */
    private static boolean isFocusing = false; // 是否将要自动对焦

    String TAG = "ScanVin";

    private ImageView scan;
    private ImageView back;
    private ImageView gallery;
    private FrameLayout scanFrame;
    private TextView scanText;
    private FrameLayout thumbFrame;
    private TextView thumbText;

    // 重力感应
    private SensorManager manager;// 重力感应
    /**
     * Low-pass filtered acceleration per axis, kept across sensor events; it starts at zero, so
     * the first readings show a large deviation and count as movement until the filter settles.
     */
    private float[] gravity = new float[3];
    /**
     * Time of the last event whose shake exceeded 0.3; autofocus is allowed only 500 to 1500 ms
     * after it.
     */
    private long lastTime;// 记录时间

    private SurfaceView surfaceView; // 画面底板

    /**
     * Passed as the token argument to HttpUtil.post in vinCode.
     */
    private String accessToken;

    //是否存在相机
    private boolean exist = false;
    //读取图片
    private final static int SELECT_FROM_GALLERY = 2;
    private AlertDialog alertDialog;
    private AlertDialog mDialog;

    /**
     * Set by a successful autofocus and never cleared in this class, so after the first focus
     * every scan click proceeds on the next preview frame.
     */
    private boolean focus = false;

    /**
     * Set by the scan button and cleared by onPreviewFrame once a frame is taken, so one click
     * yields one recognition attempt.
     */
    private boolean clickScan = false;

    /**
     * Shared loading dialog shown by the scan button and the gallery result, and dismissed in
     * vinCode, handleImage and handleImageOnKitKat.
     */
    ZLoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        dialog = new ZLoadingDialog(this);
        //1.获取传递过来的access_token
        Intent intent = getIntent();
        //保存到本地保存成员变量
        accessToken = intent.getStringExtra("access_token");
        savePath = intent.getStringExtra("path");
        setContentView(R.layout.activity_camera);
        scan = findViewById(R.id.scan);
        back = findViewById(R.id.back);
        gallery = findViewById(R.id.gallery);
        surfaceView = findViewById(R.id.surfaceview); // 实例相机画面底板对象
        scanFrame = findViewById(R.id.scanFrame); // 扫描框
        scanText = findViewById(R.id.scanText); // 提醒文本
        thumbFrame = findViewById(R.id.thumbFrame); // 缩略图遮罩
        thumbText = findViewById(R.id.thumbText); // 缩略线上文本

        final int screenHeight = DimenUtil.getScreenSize(NativePageActivity.this).heightPixels; // 屏幕高
        final int screenWidth = DimenUtil.getScreenSize(NativePageActivity.this).widthPixels; // 屏幕宽
        final int scanFrameWidth = DimenUtil.dip2px(this, 70); // 扫描框宽度
        // Centres the scan frame horizontally and places it 150 dp above the bottom of the screen.
        scanFrame.setX(screenWidth/2 - scanFrameWidth/2);
        scanFrame.setY(screenHeight - DimenUtil.dip2px(this, 150));
        scanText.setX(scanFrameWidth/2 - DimenUtil.dip2px(this, 15));
        scanText.setY(DimenUtil.dip2px(this, 80));

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                        .setLoadingColor(Color.BLACK)//颜色
                        .setHintText("识别中")
                        .setHintTextSize(16) // 设置字体大小 dp
                        .setHintTextColor(Color.WHITE)  // 设置字体颜色
                        .setDurationTime(0.5) // 设置动画时间百分比 - 0.5倍
                        .show();
                // Only arms the capture; the frame itself is taken in onPreviewFrame once focus is
                // also true, and the dialog stays up until the recognition path dismisses it.
                clickScan = true;
                Log.e(TAG, "onClick: " );
            }
        });

        final int backX = DimenUtil.dip2px(this, 20); // 返回按钮横坐标
        back.setX(backX);
        back.setY(DimenUtil.dip2px(this, 60));

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        thumbFrame.setX(screenWidth - 200);
        thumbFrame.setY(screenHeight - DimenUtil.dip2px(NativePageActivity.this, 130));
        thumbText.setX(DimenUtil.dip2px(NativePageActivity.this, 40) / 2 - DimenUtil.dip2px(NativePageActivity.this, 15));
        thumbText.setY(120);
        //点击打开相册
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 101 has no case in onRequestPermissionsResult, so after granting
                // storage access the picker opens only on the next tap.
                if (ContextCompat.checkSelfPermission(NativePageActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {//没有权限
                    ActivityCompat.requestPermissions(NativePageActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            101);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, SELECT_FROM_GALLERY);
                }
            }
        });

        // Without camera permission the request goes out with code 100 and
        // onRequestPermissionsResult opens the camera once it is granted; otherwise the camera
        // opens right away.
        if (ContextCompat.checkSelfPermission(NativePageActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) { // 相机没有权限
            Toast.makeText(this, "相机未授权", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(NativePageActivity.this,
                    new String[]{ Manifest.permission.CAMERA },
                    100);
        } else { // 开启摄像机
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 100 is handled; each granted entry opens the camera, attaches it to holder,
        // starts the preview and registers the accelerometer listener.
        switch (requestCode) {
            case 100:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {  //允许权限
                        try {
                            openCamera();
                            camera.setPreviewDisplay(holder);
                            camera.startPreview();
                            manager.registerListener(NativePageActivity.this,
                                    manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                    SensorManager.SENSOR_DELAY_UI);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(this, "权限" + permissions[i] + "申请成功", Toast.LENGTH_SHORT)
                                .show();
                    } else {    //拒绝权限
                        // shouldShowRequestPermissionRationale is false when the user chose not to
                        // be asked again, so the first dialog leads to the app settings page,
                        // while the second one asks again with code 100.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {   //用户点击了不要提示
                            AlertDialog.Builder builder = new AlertDialog.Builder(NativePageActivity.this);
                            builder.setTitle("相机权限申请")
                                    .setMessage("点击允许才可以使用我们的app哦")
                                    .setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mDialog != null && mDialog.isShowing()) {
                                                mDialog.dismiss();
                                            }
                                            Intent intent = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri u = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(u);
                                            startActivityForResult(intent,1001);
                                        }
                                    });
                            mDialog = builder.create();
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.show();
                        } else { //点击了拒绝权限
                            AlertDialog.Builder builder = new AlertDialog.Builder(NativePageActivity.this);
                            builder.setTitle("相机权限申请")
                                    .setMessage("点击允许才可以使用我们的app哦")
                                    .setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (alertDialog != null && alertDialog.isShowing()) {
                                                alertDialog.dismiss();
                                            }
                                            ActivityCompat.requestPermissions(NativePageActivity.this,
                                                    new String[]{ Manifest.permission.CAMERA },
                                                    100);
                                        }
                                    });
                            alertDialog = builder.create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case SELECT_FROM_GALLERY:
                // Only a successful pick on KitKat or later is processed; any other result leaves
                // the activity as it is.
                if(resultCode == RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                            .setLoadingColor(Color.BLACK)//颜色
                            .setHintText("识别中")
                            .setHintTextSize(16) // 设置字体大小 dp
                            .setHintTextColor(Color.WHITE)  // 设置字体颜色
                            .setDurationTime(0.5) // 设置动画时间百分比 - 0.5倍
                            .show();
                    handleImageOnKitKat(data);
                }
                break;
        }
    }

    /**
     * 画面创建之后
     *
     * @param holder 画面接口实例
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is opened here only when surfaceDestroyed has released it (onCreate already
        // opened it otherwise); this.holder is the one set by openCamera.
        if (holder.getSurface()==null) return;
        try {
            if (camera == null) openCamera();
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
            // 重力感应器注册监听
            manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * 画面绘制时
     *
     * @param holder 画面接口实例
     */
    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {

    }

    /**
     * 画面销毁之后
     *
     * @param holder 画面接口实例
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Releasing the camera whenever the surface goes away lets surfaceCreated reopen it when
        // the surface returns.
        manager.unregisterListener(this);
        camera.stopPreview(); // 停掉原来摄像头的预览
        // The preview callback is removed before release so onPreviewFrame is not called for a
        // released camera.
        camera.setPreviewCallback(null); // 移除预览回调
        camera.release();
        camera = null;
    }

    /**
     * 对焦完成后回调
     *
     * @param success 是否对焦成功
     * @param camera 正在使用的相机
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // A failed focus leaves isFocusing true, so onSensorChanged does not retry until a
        // movement above 0.3 resets it.
        if (success) { // 对焦成功
            isFocusing = false; // 标记为对焦完成
            focus = true;
            camera.cancelAutoFocus();
        }
    }

    /**
     *  相机预览数据回调
     *
     * @param data 画面数据
     * @param camera 相机
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Frames arrive continuously; only the first frame after a click, once focused, is
        // processed, and clearing clickScan here makes later frames skip the work.
        if (clickScan && focus) { // 已点击扫描且已对焦时
            // 开启线程用于处理图片配置
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Looper.loop keeps this thread running after handleImage returns, since
                    // nothing in this class quits the looper.
                    Looper.prepare();
                    handleImage(data, camera);
                    Looper.loop();
                }
            }).start();
            clickScan = false;
        }
    }

    /**
     * 当传感器数据变化时
     *
     * @param event 传感器事件
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor; // 传感器对象
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) { // 加速器传感器
            // 设置重力感应参数
            gravity[0] = (gravity[0] * 0.8f) + event.values[0] * (1 - 0.8f);
            gravity[1] = (gravity[1] * 0.8f) + event.values[1] * (1 - 0.8f);
            gravity[2] = (gravity[2] * 0.8f) + event.values[2] * (1 - 0.8f);

            // 计算手机震动情况
            float x = Math.abs(event.values[0] - gravity[0]);
            float y = Math.abs(event.values[1] - gravity[1]);
            float z = Math.abs(event.values[2] - gravity[2]);
            long thisTime = System.currentTimeMillis();
            double value = (x + y + z) / 3; // 计算震动数值

            // Focus is triggered only when the phone is steady, no focus is pending and the last
            // shake was 500 to 1500 ms ago: after a shake at t = 0 a steady event at t = 800
            // focuses, but one at t = 200 or t = 2000 does not. Staying steady past 1500 ms never
            // triggers focus until another shake updates lastTime.
            if (value < 0.3 && !isFocusing && thisTime-lastTime>500 && thisTime-lastTime<1500) {
                isFocusing = true; // 标记将要对焦
                camera.autoFocus(NativePageActivity.this); // 将镜头转回自动对焦

            } else if (value > 0.3) { // 极速移动
                isFocusing = false; // 标记不再对焦
                lastTime = thisTime;
            }
        }
    }

    /**
     * 传感器精度变化回调
     *
     * @param sensor 传感器实例
     * @param accuracy 传感器精度
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * 打开摄像机
     */
    public void openCamera() {
        // 如果手机不存在摄像头
        int numberOfCameras = Camera.getNumberOfCameras();
        // Returns before holder and manager are set, so the surface callbacks are never registered
        // in this case.
        if (numberOfCameras <= 0) {
            showShort(this, "您的手机不支持相机");
            return;
        }

        // Camera.open() without an id opens the first back-facing camera; with several cameras id
        // 0 is opened.
        if (numberOfCameras == 1) {
            camera = Camera.open();
        } else {
            camera = Camera.open(0);

        }
        camera.setDisplayOrientation(90); // 旋转90度为水平摆放
        Camera.Parameters parameters = camera.getParameters(); // 获取参数
        // FOCUS_MODE_AUTO is the mode that the autoFocus call in onSensorChanged relies on.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO); // 设置聚焦模式为自动
        camera.setParameters(parameters); // 设置生效
        camera.setPreviewCallback(this); // 定义回调函数

        // Registering here is what makes surfaceCreated run later and start the preview on this
        // holder.
        holder = surfaceView.getHolder(); // 绑定画面绘制接口
        holder.addCallback(this); // 开始实例化画面
        manager = (SensorManager) getSystemService(SENSOR_SERVICE); // 生命传感器管理器
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        // Document URIs are resolved by provider: media documents have an id of the form
        // type:number, whose number selects the MediaStore row, and download documents have a
        // numeric id appended to the public downloads URI.
        if(DocumentsContract.isDocumentUri(this,uri)){
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,selection);

            }else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = getImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //如果是content类型的Uri，则使用普通方式处理
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            //如果是file类型的Uri，直接获取图片路径即可
            imagePath = uri.getPath();
        }

        // The file is read and decoded on the main thread, and the bitmap is then handed to a
        // worker because vinCode does network I/O, which Android does not allow on the main
        // thread.
        try {
            byte[] imageBytes = FileUtil.readFileByBytes(imagePath);
            // 将其转换为bitmap图片数据
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            new Thread( new Runnable() {
                @Override
                public void run() {
                    // As in the preview worker, the Looper lets showShort's Toasts run here.
                    Looper.prepare();
                    vinCode(bitmap);
                    Looper.loop();
                }
            }).start();

        } catch (IOException e) {
            e.printStackTrace();
            dialog.dismiss();
            showShort(this, "识别失败");
        }

    }

    /**
     * Returns the DATA column of the first row matching selection, or null when the query gives no
     * cursor or no row.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        //通过Uri 和selection 来获取真实图片的路径
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = cursor.getString(index);
            }
            cursor.close();
        }
        return path;
    }

    public void vinCode(Bitmap bitmap){
        try {
            // The bitmap is re-encoded as JPEG at quality 100, then base64- and URL-encoded
            // because it is sent as the form field image.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();//创建输出流
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);//把要压缩的图片放到输出流中
            byte[] data = outputStream.toByteArray();//把输出流转换为字节数组
            //得到图片的base64编码
            String imgParam = URLEncoder.encode(Base64Util.encode(data),"UTF-8");
            String param = "image=" + imgParam;
            // Blocking network call; it runs on the worker threads started by onPreviewFrame and
            // handleImageOnKitKat.
            String result = HttpUtil.post("https://aip.baidubce.com/rest/2.0/ocr/v1/vin_code", accessToken, param);

            JSONObject resultJson = JSONObject.parseObject(result); // 将其转为json数据
            JSONObject json = new JSONObject();
            // fileName is the path stored by the latest saveImage; the gallery path never calls
            // saveImage, so there it holds the previous capture's path or null.
            json.put("image", fileName);
            // 判断其中是否存在result
            if (resultJson.containsKey("words_result")) { // 如果存在
                JSONArray words_result = resultJson.getJSONArray("words_result");
                if (words_result!= null && words_result.size()>0) {
                    JSONObject firstResult = words_result.getJSONObject(0);
                    if (firstResult.containsKey("words")) {
                        String value = firstResult.getString("words");
                        // Only a first result with the 17 characters of a VIN counts as a match;
                        // shorter or longer readings fall through to the failure toast.
                        if (value.length() == 17) {
                            json.put("value", value);
                            Intent intent = new Intent();
                            intent.putExtra("respond", JSON.toJSONString(json));
                            // VinModule.REQUEST_CODE is passed as the result code, so the caller
                            // reads the JSON from the respond extra under that code.
                            setResult(VinModule.REQUEST_CODE,intent);
                            this.finish();
                        }else{
                            showShort(this, "识别失败");
                        }
                    } else {
                        showShort(this, "识别失败");
                    }
                } else {
                    showShort(this, "识别失败");
                }
            } else {
                showShort(this, "识别失败:"+result);
            }
            // Also reached on success, after finish, so the dialog is dismissed in every branch
            // that does not throw.
            dialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
            // 显示提醒
            showShort(this, "识别失败");
            dialog.dismiss();
        }
    }

    /**
     * 保存图片
     */
    public void saveImage(Bitmap bitmap){
        // A random UUID name keeps each capture in its own file inside savePath.
        String fileNameString = "vin_"+ UUID.randomUUID().toString()+".jpg";
        try {
            String path = savePath;
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(path, fileNameString);
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 20 keeps the saved copy small; the recognition request re-encodes the
            // in-memory bitmap, not this file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos); // 压缩写入随机命名的文件
            Log.e("saveImage", "saveImage: 图片保存到" +path +fileNameString);
            // fileName names the file actually written, whether or not savePath ends with a separator.
            fileName = file.getPath();
            fos.flush(); // 写出到文件
            fos.close(); // 关闭文件写入
        } catch (FileNotFoundException e) {
            // On failure fileName keeps its earlier value and handleImage still calls vinCode.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理图片
     *
     * @param data 相机原始数据
     * @param camera 相机
     */
    public void handleImage(byte[] data, Camera camera) {
        // Preview frames arrive as NV21 at the preview size; they are JPEG-encoded at quality 20
        // and decoded again as RGB_565 to obtain a Bitmap.
        Camera.Size size = camera.getParameters().getPreviewSize(); // 获取尺寸
        // 根据尺寸生成jpg图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 解析
        YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, size.width, size.height), 20, out); // 构建成原平面图
        byte[] imageData = out.toByteArray(); // 获取数组
        // 测试
        Log.e(TAG, "previewSize.width: " + size.width );
        Log.e(TAG, "previewSize.height: " + size.height );
        int screenHeight = DimenUtil.getScreenSize(NativePageActivity.this).heightPixels; // 屏幕高
        int screenWidth = DimenUtil.getScreenSize(NativePageActivity.this).widthPixels; // 屏幕宽

        BitmapFactory.Options rgbOptions = new BitmapFactory.Options();
        rgbOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, rgbOptions);

        //根据屏幕比例将裁剪框比例和屏幕比例对应

        bitmap = rotateImage(90, bitmap); // 旋转90度
        // Each scale is bitmap size over screen size rounded to two decimals: a rotated 1080 x
        // 1920 frame on a 1080 x 2340 screen gives a width scale of 1.00 and a height scale of
        // 0.82.
        BigDecimal bigDecimal = new BigDecimal((float) bitmap.getHeight() / screenHeight);
        // 原始图片高度与屏幕高度比例
        double originalHeightScale = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        BigDecimal bigDecimal2 = new BigDecimal((float) bitmap.getWidth() / screenWidth);
        // 原始图片宽度与屏幕宽度比例
        double originalWidthScale = bigDecimal2.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        Log.e(TAG, "screenHeight: " + screenHeight );
        Log.e(TAG, "originalHeightScale: " + originalHeightScale );
        Log.e(TAG, "90:getWidth +  " + bitmap.getWidth());
        Log.e(TAG, "90:getHeight +  " + bitmap.getHeight());
        // The crop width is 2.5 times the scaled screen width and the crop height 2.5 times a
        // scaled 300-pixel band, each passed through px2dip.
        final int screenHeightForRatio = 300;
        // Then scaledWidth is 1080, scaledHeight is (int)(2340 * 0.82) = 1918, and the
        // 300-pixel band scales to 246, so heightRatio is px2dip(615).
        final int widthRatio = DimenUtil.px2dip(this, (int) (2.5 * (screenWidth * originalWidthScale)));
        final int heightRatio = DimenUtil.px2dip(this, (int) (2.5 * (screenHeightForRatio * originalHeightScale)));
        Rect rect = new Rect();
        // marginX and marginY are half the gap between scaled screen size and crop size, taken as
        // absolute values so a crop larger than the screen still yields a positive margin.
        int scaledWidth = (int)( screenWidth*originalWidthScale);
        int marginX = Math.abs((scaledWidth - widthRatio) / 2);
        int scaledHeight = (int) (screenHeight*originalHeightScale);
        int marginY = Math.abs((scaledHeight - heightRatio) / 2);
        int cropLeft = (int)(marginX * originalWidthScale);
        // cropTop moves the crop up from the vertical margin by the scaled 300-pixel band.
        int cropTop = (int)(marginY - screenHeightForRatio * originalHeightScale);
        // Only rect.left and rect.top are used below; the crop size comes from scaledWidth and
        // heightRatio.
        rect.set(cropLeft, cropTop, marginX + widthRatio, marginY+heightRatio - screenHeightForRatio);
        Log.e(TAG, "rect.left: " + rect.left );
        Log.e(TAG, "screenWidth: " + screenWidth );
        Log.e(TAG, "screenWidth: " + bitmap.getWidth() );
        try {
            // A width of scaledWidth - 1 - 2 * left leaves even margins either side of a span close
            // to the bitmap width. createBitmap throws IllegalArgumentException when the area
            // leaves the bitmap or its size is not positive, which lands in the catch.
            Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, scaledWidth-1 - rect.left*2, heightRatio );
            saveImage(cropped);
            // The cropped image is both written under savePath and sent for recognition on this
            // worker thread.
            vinCode(cropped);
        }catch (Exception e){
            e.printStackTrace();
            dialog.dismiss();
            showShort(this, "识别失败,手机像素异常");
        }
    }

    /**
     * 旋转图片
     *
     * @param bitmap 图片
     *@param degrees 旋转角度
     * @return 返回一个图片对象
     */
    public static Bitmap rotateImage(int degrees, Bitmap bitmap) {
        // Rotates about the origin; createBitmap moves the result back into view and filters it,
        // so a w x h bitmap turned 90 degrees becomes h x w.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    /**
     * @param context 上下文
     * @param message 提示文本
     */
    public static void showShort(Context context, CharSequence message) {
        // Toast.makeText needs a Looper on the calling thread, which is why both workers call
        // Looper.prepare.
        Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        toast.setText(message);
        toast.show();
    }
}
