/*
 * Takes two names from text fields, checks for a network and for non-empty input, GBK-encodes both
 * names as query parameters on a fixed base address, and fetches the reply on a background thread.
 * The worker reads the whole response as gb2312, keeps the text after the first '=', stores it in
 * the shared field mesg, and posts a message to a main-thread Handler with what set to 1 on
 * success or 0 on failure. The handler dismisses the progress dialog, then either shows the reply
 * and both names in the result box or shows a failure toast. The Back key asks for confirmation
 * before the activity finishes.
 */
package com.gardavan.namematch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class NameMatchActivity extends Activity {
	/**
	 * The base ends in '?', so the click handler appends "str1=...&str2=..." directly.
	 */
	public final static String URL="http://www.fortune.example/app/suanming/yuanfen.asp?";
	EditText namet1;
	EditText namet2;
	TextView text;
	Button search;
	TextView yname,tname;
	/**
	 * These hold the raw inputs from the latest click; the handler reads them later to label the
	 * result.
	 */
	String name1,name2;
	private ProgressDialog progressDialog;
	LinearLayout resbox;
	Context context=this;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        namet1=(EditText)findViewById(R.id.n1);
		namet2=(EditText)findViewById(R.id.n2);
		resbox=(LinearLayout)findViewById(R.id.resbox);
		text=(TextView)findViewById(R.id.result);
		yname=(TextView)findViewById(R.id.yname);
		tname=(TextView)findViewById(R.id.tname);
		search=(Button)findViewById(R.id.search);
		//点击搜索按钮 调用网络查询方法
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
					name1=namet1.getText().toString();
					Log.i("name1", name1);
					name2=namet2.getText().toString();
					Log.i("name2", name2);
					
					// The keyboard is hidden on every click, before any check, so it closes even
					// when the query is rejected.
					InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					if(!NetworkHelper.IsNetworkAvailable(context))
					{
						Toast.makeText(NameMatchActivity.this, "无法连接网络", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Only the empty string is rejected; a name made only of spaces passes and
						// is sent encoded.
						if(name1==null||name1.equals("")){
							Toast.makeText(NameMatchActivity.this, "请输入你的名字", Toast.LENGTH_SHORT).show();
						}else if(name2==null||name2.equals(""))
							{
								Toast.makeText(NameMatchActivity.this, "请输入TA的名字", Toast.LENGTH_SHORT).show();
							}
						else
							{
							// The copies let name1 and name2 keep the raw text for display; if GBK
							// is unsupported, the catch only logs and the unencoded text goes into
							// the URL.
							String tmp1=name1;
							String tmp2=name2;
							try {
								// A space becomes "+", and each GBK two-byte character becomes two
								// %XX escapes.
								tmp1=URLEncoder.encode(tmp1,"gbk");
								tmp2=URLEncoder.encode(tmp2,"gbk");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							//组装url
							String sUrl=URL+"str1="+tmp1+"&str2="+tmp2;
							//启动进度条
							progressDialog=new ProgressDialog(context);
							progressDialog.setMessage("加载中...");
							//启动查询
							doHttp(sUrl);
							}
					}
					
				
			}
		});
     
    }
    /**
     * The worker thread writes this before sending its message, and the handler reads it on the
     * main thread to show the reply.
     */
    String mesg;
    public void doHttp(String sUrl){
    	// Shown before the worker starts. The worker's message below cancels it.
    	progressDialog.show();
    	// The Handler is created on the thread that calls doHttp (the UI thread from the click),
    	// so handleMessage runs there and may update views.
    	final Handler handler = new Handler(){//创建主线程handler对象
			public void handleMessage(Message msg) {
				Log.i("thread3", Thread.currentThread().getName()); 
				progressDialog.cancel();
				if (msg.what==1)
				{
					// The inputs are cleared only on success, so a failed query leaves the names
					// in place for a retry.
					namet1.setText("");
					namet2.setText("");
					text.setText(mesg);
					yname.setText("你的名字:"+name1);
					tname.setText("TA的名字:"+name2);
					resbox.setVisibility(View.VISIBLE);
				}
				else
				{
					Toast.makeText(NameMatchActivity.this, "查询失败", Toast.LENGTH_SHORT).show();
				}
				
			};
		};
		Thread th=new Thread()//开启一个新线程执行网络请求
    		{
    			@Override
    			public void run(){
    				 Log.i("thread2", Thread.currentThread().getName());  
                     try {  
                         // The worker waits 500 ms before connecting; an interrupt is only logged,
                         // and the request still goes ahead.
                         Thread.sleep(500);  
                     } catch (InterruptedException e) {  
                         e.printStackTrace();  
                     }
    				 boolean ok=false;
    				 try { 
    		                URL url = new URL(sUrl); 
    		                URLConnection conn = url.openConnection();  
    		                conn.getContentEncoding();
    		                // try-with-resources closes the reader even if a read throws; lines
    		                // are joined with no separator, so "a" and "b" become "ab".
    		                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"gb2312"))) {
    		                String line = null;  
    		                StringBuffer sb = new StringBuffer();  
    		                while((line = reader.readLine()) != null){ 
    		                 sb.append(line);  
    		                }
    		                mesg=sb.toString();
    		                }
    		                //取第一个等号之后的内容作为结果
    		                mesg=mesg.substring(mesg.indexOf("=")+1);
    		                Log.i("msg", mesg);
    		                mesg.substring(0, mesg.indexOf("]")+1);
    		                mesg.substring(mesg.indexOf("]")+1);
    		                // This is reached only if every step above succeeded; any caught
    		                // exception skips it and leaves ok false.
    		                ok=true;
    		               
    		                
    		            } catch (MalformedURLException e) {  
    		                e.printStackTrace();  
    		            }  
    		             
    		            
    		             catch (UnsupportedEncodingException e) {  
    		                e.printStackTrace();  
    		            }  
    		            catch (IOException e) {  
    		                e.printStackTrace();  
    		            }  
    				 // Sent whether or not the request failed, so the dialog is always dismissed.
    				 // what is 1 only when a reply was read; after a failure mesg is not shown.
    				 Message message=new Message();//new Message，并发送给主线程处理
    	               message.what=ok?1:0;
    	                handler.sendMessage(message); 
    		            
    			}
    			};
    			th.start();

   
}
	

/**
 * Back is consumed (returns true) and opens the exit prompt; every other key goes to default
 * handling.
 */
public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exit();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

/**
 * Confirming cancels the dialog and then finishes the activity; the negative button only closes
 * the dialog.
 */
private void exit() {
	Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.app_name))
			.setMessage("是否确认退出？")
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
							finish();
						}
					}).setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
						}
					}).create();
	dialog.show();
}
}
