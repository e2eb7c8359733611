/*
 * Runs a full-screen MIDP game front end as an integer state machine. A background thread ticks,
 * pausing 50 ms per tick: it advances the timed states (logo, loading, in-game) and then requests
 * a repaint, while key presses and paint switch on the same state. Each move to a new state
 * assigns state and then calls enterState, which drops the old images and loads the new ones.
 * While loading, bInit is false, so paint shows only a black fill. The flow runs from logo (0) to
 * the music choice (1) to the main menu (2), which leads to help (3), CG gallery (4), music
 * settings (5), info (6), or through a blind wipe to loading (7) and on to GameScreen (10).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   /** 游戏状态 0:Logo动画; 1:音乐开关选择; 2:主菜单; 3:游戏说明; 4:CG浏览; 5:音乐设置; 6:游戏资讯; 7:载入; 10:游戏中 */
   public  int   state;
   
   /**
    * Number of logo rows revealed so far in state 0; it grows by 2 per paint and is never reset.
    */
   private int state0_progress;
   /**
    * Number of '>' characters shown after LOADING; it must stay within 0..6 for the substring in
    * drawState7.
    */
   public  int arrowCount;
   /**
    * In state 0 it counts run ticks up to 50; in state 1 it is the 0..4 bounce offset of the first
    * menu image. It is reset to 0 when leaving state 1 and before entering states 4 and 5.
    */
   public  int timer ;//计时
   
   public  Image img_logo,img_cg;//logo,cg图片
   /**
    * img_menu is shared by states 1 and 5, which load different images into it.
    */
   public  Image img_menu[],img_title[],img_menuOption[],img_story_select[];
   public  Image img_back;	
   /**
    * Built by states 3 and 6; keyPressed_state3 pages through it.
    */
   public  DialogBox dialogBox;//对白框
   public  BackgroundScene bg_scene;
   public  WaveEffect       waveSvr;
   public  MusicPlayer music;
     /** 音乐开关 */	
   public  boolean  musicOn;
    public  Love_MIDlet midlet;
  
    /**
     * Index 0..6 into img_menuOption. Value 1 is Continue, which updateState7 checks before
     * restoring saved data.
     */
    public  int menuOption;         //主菜单选项
    /**
     * 0 turns music on and 1 turns it off in state 1; the selector image is drawn at x 139 + 36 *
     * musicOption.
     */
    public  int musicOption;        //音乐开关选项

    public  Font font;       //字体
    /**
     * readFlag reports whether saved progress exists; the menu, the gallery and the loading code
     * read from it.
     */
    public  SaveStore    store = new SaveStore("SN1");
    /*==========切场的动画开始=========*/
  
    public  static int BLIND_WIDTH  = 16;
    public  static int BLIND_STEP   = 2;
    /**
     * Set by New Game or Continue. While true, state 2 ignores keys and paint draws the blind
     * wipe; drawBlinds clears it when the wipe ends.
     */
    public  boolean transitionOn;
    /**
     * Chooses what happens when the wipe finishes; only mode 0, go to loading, is handled.
     */
    public  int state2_mode;
    /**
     * Advanced once per paint while transitionOn is set, so the wipe's speed follows the repaint
     * rate.
     */
    public  int blindStep;//切场动画计数
    /*==========切场的动画结束=========*/
    
    public  static int       SCR_WIDTH,SCR_HEIGHT;    //屏幕宽高
    public  GameScreen       gameScreen;             

    /** 游戏运行的主循环线程 */
    public  Thread		   mlet;

    /** 运行标志*/
    public  boolean			bStart;

    /**
     * False while enterState loads images, so paint returns after clearing the screen instead of
     * drawing half-loaded state.
     */
    public  boolean           bInit;

    public  long   ntime = 0;
    
    /**
     * Width in pixels of the red loading bar, 0..160 in steps of 4; the value 0 also marks the
     * first loading tick.
     */
    public  int loadProgress;//载入进度条长度
   
    /**
     * CG_index ranges over 0..CG_Count-1 and wraps at both ends in keyPressed_state4.
     */
    public  int CG_Count=0,CG_index=0;//CG数量，CG数组下标
    
    public GameCanvas(){}
    /**
     * Full-screen mode is set before getWidth/getHeight are read, so SCR_WIDTH and SCR_HEIGHT hold
     * the full-screen size.
     */
    public GameCanvas(Love_MIDlet me) {
    	midlet = me;
    	music  = new MusicPlayer();
       font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
       bStart = true;
       bInit  = true;
       //============设置全屏================
	    setFullScreenMode(true);
      
       SCR_WIDTH=getWidth();SCR_HEIGHT=getHeight();

       // The loop thread starts here; it shares state, timer and bInit with the UI callbacks.
       mlet = new Thread(this);
       mlet.start();
       
       timer = 0;
       state = 0;
       
       enterState();
    }
     public final void showNotify() {}
     public final void hideNotify() {}
     
     /**
      * On failure the path is printed and null is returned; callers that use the result directly
      * then throw inside enterState's try.
      */
     public static Image loadImage( String name ) {
 		Image img = null;
 		try {
 			img = Image.createImage( name );
 		} catch( Exception e ) { 
 			System.out.println( "img_path"+name );
 		}
 		return img;
 	}
  /**
   * bInit is set back to true even after an exception, so a partly loaded state still paints.
   * States 7 and 10 have no case, so entering them only releases images.
   */
  public final void enterState(){
      releaseImg();
       bInit = false;
       try {
         switch(state) {
            case 0:
               this.bg_scene  = new BackgroundScene(SCR_WIDTH,SCR_HEIGHT);	//开场背景
               waveSvr    = new WaveEffect();

               // The logo is centred on the screen; drawLogo reveals it above this point.
               img_logo=loadImage("/logo/logo.png");
               logoX=SCR_WIDTH>>1;
               logoY=SCR_HEIGHT>>1;
               logoWidth=img_logo.getWidth();
               logoHeight=img_logo.getHeight();
            break;
            case 1:{
            	this.img_menu=new Image[3];
            	for(int i=0;i<img_menu.length;i++)
            		img_menu[i]=loadImage("/logo/music_"+i+".png");
            break;}
            
            case 2:{
            	this.img_title =new Image[2];
            	for(int i=0;i<img_title.length;i++)
            		img_title[i]=loadImage("/title/title"+i+".png");
            	
            	this.img_menuOption=new Image[7];
            	for(int i=0;i<img_menuOption.length;i++)
            		img_menuOption[i]=loadImage("/title/menu"+i+".png");
            	// With a save present the menu starts on Continue; otherwise that option's image
            	// is greyed to show it is unavailable.
            	if(store.readFlag()){menuOption=1;}
            	else
            	{
            		menuOption=0;
            		img_menuOption[1]=toGrayscale(img_menuOption[1]);
            	}
                 break;}
            
            case 3: //游戏说明
            	img_story_select=new Image[6];
            	img_story_select[0] = loadImage("/title/title0.png");
            	img_story_select[1] = loadImage("/title/title2.png");
            	img_story_select[2] = loadImage("/title/title3.png");
            	img_story_select[3] = loadImage("/title/title1.png");
            	img_story_select[4] = loadImage("/title/menu3.png");
            	img_story_select[5] = loadImage("/title/title4.png");
            	
            	// The help text is split into pages by DialogBox, and keyPressed_state3 moves
            	// between them.
            	dialogBox = new DialogBox();
        		dialogBox.setText(
        				"根據遊戲的進行, 將發生不同的事件, 而不同的事件的選擇將導致結果的出乎意料, " +
        				"完全按照玩家的選擇進行的劇情變化. 並在遊戲中添加刺激的射擊遊戲, 新型態的PK" +
        				"模式. 獲勝之後的CG圖, 將讓您慾罷不能.\n" +
        				"追蹤模式：\n" +
        				"在此模式下，玩家需要在一定的時間內選擇一個場景來追蹤舞子或小泉。會有兩次機會選擇，" +
        				"如選擇正確則進入下一階段。兩次都失敗遊戲結束。\n" +
        				"數位1對應左上，數字2對應上中，數字三對應右上，\n" +
        				"數位4對應左中，數位5對應中心，數位6對應右中，\n" +
        				"數位7對應左下，數字8對應下中，數字9對應右下.\n" +
        				"射擊模式：\n" +
        				"此模式敵人會從九個地方出現，玩家需要按下相應的數位鍵來攻擊及獲取道具。當右下角的奧義被啟動時，" +
        				"按下*號鍵就會釋放奧義。\n" +
        				"PK模式：\n" +
        				"此模式會分為玩家回合和敵人回合。當在敵人回合下，玩家如果在一定的時間內按正確順序輸入螢幕下方的數字則會躲開敵人的攻擊和奧義。" +
        				"在玩家回合下，如果輸入成功，則會用攻擊中魔王。魔王和玩家都會釋放奧義，只要在SP值為滿時就會發動。SP會在每個回合開始時增長。\n" ,
        				font, 240-95,240-60,49,27,180/(font.getHeight()+2),12," ,.?!");
            	break;
            
            case 4:{
            	this.CG_index = 0;
            	// The count of unlocked CGs comes from the save's third value, which updateState7
            	// also loads as eventCounter.
            	this.CG_Count = store.readThirdValue();
            	System.out.println("CGNum===="+CG_Count);
            	if(CG_Count>0)
            	{
            		img_cg = loadImage("/cg/cg0.png");//底图
            	}
            	else
            	{
            		 // With no CGs, the title images are loaded instead so drawState4 can show the
            		 // "暫無圖片" placeholder.
            		 this.img_story_select=new Image[2];
                 	 this.img_story_select[0] = loadImage("/title/title0.png");
                 	 this.img_story_select[1] = loadImage("/title/title2.png");
            	}	
            	img_back = loadImage("/title/title4.png");
            	break;}
            case 5:{
            	// Settings screen: menu8 is drawn only while music is on, and title4 is the back
            	// image in the corner.
            	this.img_menu=new Image[3];
            	img_menu[0]=loadImage("/title/menu7.png");
            	img_menu[1]=loadImage("/title/menu8.png");
            	img_menu[2]=loadImage("/title/title4.png");
            break;}	
            case 6:{//游戏资讯
	            this.img_story_select=new Image[6];
            	this.img_story_select[0] = loadImage("/title/title0.png");
            	img_story_select[1] = loadImage("/title/title2.png");
            	img_story_select[2] = loadImage("/title/title3.png");
            	img_story_select[3] = loadImage("/title/title1.png");
            	img_story_select[4] = loadImage("/title/menu5.png");
            	img_story_select[5] = loadImage("/title/title4.png");
            	 dialogBox = new DialogBox();
  	           dialogBox.setText("=遊戲名稱="+'\n'+"慾魂忍"+'\n'+"=遊戲版本= "+"\nV1.0\n\n"+"=公司資訊="+'\n'+
     			 "範例遊戲公司(Example Games)"+'\n'+
     			 "客服專線："+'\n'+"00-0000-0000"+'\n'+"客服時間："+'\n'+"AM10:00~PM:6:00(非假日)"+
     			 '\n'+"WEB&WAP： www.company.example"
     			 +'\n',font,240-95,240-60,49,27,180/(font.getHeight()+2),12," ,.?!");	
            	break;}
         }
        
      } catch (Exception e) {
    	  // The failing state is printed; the images loaded before the failure are kept.
    	  System.out.println("CanvasState==="+state);
      }
      bInit = true;    
   }
  
   /* ================进入新状态之前，先释放状态内的图片=============*/
   private void releaseImg(){
	   this.img_back=null;
	   this.img_logo=null;
	   this.img_menu=null;
	   this.img_title=null;
	   this.img_menuOption=null;
	   this.img_cg=null;
	   // Requests collection so the released images can be reclaimed before the next state loads
	   // its own.
	   System.gc();
   }
   public final void keyPressed(int keyCode) {
     // Negative key codes become positive, so the handlers match them as the small constants 1 to
     // 7 next to the KEY_NUM digits.
     keyCode = Math.abs(keyCode);
     switch(state) {	
           case 1:this.keyPressed_state1(keyCode);break;
           case 2:
        	   // Keys wait while the blind transition runs, so the choice made stays.
        	   if (!transitionOn) this.keyPressed_state2(keyCode);
        	   break;
           case 3:keyPressed_state3(keyCode);break;
           case 4:keyPressed_state4(keyCode);break;
           case 5:keyPressed_state5(keyCode);break;
           // The info screen pages a DialogBox the same way help does, so it shares that handler.
           case 6:keyPressed_state3(keyCode);break;
           // In-game key handling is wholly delegated to GameScreen.
           case 10: gameScreen.handleKey(keyCode); break;
     }     
   }
   /**
    * The released key is normalised but not acted on.
    */
   public final void keyReleased(int keyCode) {
      keyCode = Math.abs(keyCode);
               
   }
   
   
   public final void paint(Graphics graphics) {
             
      // Layout throughout uses a fixed 240x320 area, whatever the real screen size.
      graphics.setColor( 0,0,0 );
      graphics.fillRect(0,0,240,320);
      
	  if (!bInit)
         return;
	     graphics.setFont(font);
      switch(state) {
      case 0:
    	  this.drawState0(graphics);
    	  break;
    	  
        case 1:this.drawState1(graphics);
            break; 
        case 2:this.drawState2(graphics);
        if (transitionOn) //切场动画
		 	this.drawBlinds(graphics, SCR_WIDTH , SCR_HEIGHT);
        break;
        case 3:
			this.drawState3(graphics);
            break;
        case 4:this.drawState4(graphics);break;
        case 5:this.drawState5(graphics);break;
        case 6: 
    	    this.drawState3(graphics);
            break;
        case 7:
        	this.drawState7( graphics );
            break;
        // State 8 shows only the black fill.
        case 8:
        	break;
        case 10:
        		gameScreen.render(graphics);
         break;
      }
   }
   /**
    * The monitor on mlet is held for the whole loop; wait releases it during each pause. Any
    * exception in a tick is ignored so the loop keeps running until bStart is false.
    */
   public final void run() {
      synchronized(mlet) {
         while (bStart)
         {
            try {
            	ntime = System.currentTimeMillis();
               switch(state) {
                  case 0:
                	  // At 50 ticks the logo lasts at least 50 × 50 ms, about 2.5 seconds, before
                	  // the music choice.
                	  if(this.timer<50)
                	  {
                 this.timer++;
                		  }
                	  else
                	  {
                    	  this.timer =0;
                    	  // Paint shows only the clear until enterState has loaded state 1.
                    	  bInit = false;
                		  state=1;
                		  enterState();
                	  }
                    
                  break;
               case 7:{
     				this.updateState7();
            	   break;
               }
                  case 10:
                	  
                      gameScreen.update();
                      break;
               }
               repaint();                              //重绘
               // Pauses up to 50 ms; a notify on mlet would end the pause early.
               mlet.wait(50);
            } catch (Exception e ) {
            	
            }
         }
      }
     
   }
   /*=========转为灰度图，值为0xffffff的像素保持不变==========*/
  
   private static Image toGrayscale(Image image) {
       // Grey level is taken from the green channel alone. For example 0xFF3080C0 has green 0x80
       // and becomes 0xFF808080; a pixel equal to 0x00FFFFFF is left as it is.
       int[] data = new int[image.getWidth() * image.getHeight()];
       image.getRGB(data, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
       
       for (int i = 0; i < data.length; i++) {
           int avg = ((data[i] & 0x00ff00) >> 8);
           if(data[i]==0xffffff)continue;
           // Alpha is kept, so transparent pixels stay transparent.
           data[i] = (data[i] & 0xff000000) | (avg << 16) | (avg << 8) | avg ;
       
           
       }
       
       // The alpha flag is true so the kept alpha bits take effect.
       return Image.createRGBImage(data , image.getWidth(), image.getHeight(), true);
    }

       
      /*=================================*/    
      //logo图片的位置和尺寸
	  private int logoX,logoY,logoWidth,logoHeight;
   
/** ========对应state0动画相干过程============*/
   private void drawState0(Graphics g)
   {
	       // The zoom-out background is drawn after the logo, so it lies on top of it.
	       drawLogo(g);
		   
		   bg_scene.zoomOut( g );
   }
   /*=============logo 的显示过程==============*/
   private void drawLogo(Graphics g)
   {
	   int w = SCR_WIDTH ;
	   int h = SCR_HEIGHT;
			
	   {
		 
		   // Reveals the logo 2 rows per frame and never exceeds logoHeight. For height 11 it stops
		   // at 10.
		   if((state0_progress+1)<logoHeight)state0_progress+=2;
           
           // The clip is widened to the whole screen before drawing, and it is reset again after
           // the ripple.
           g.setClip( 0 , 0  , w , h );
		   g.drawRegion(img_logo,
						 0,0,logoWidth,state0_progress,
						 0,logoX, logoY,32 | 1);
		
		   // Anchor 16|1 is TOP|HCENTER, so the ripple sits just below the revealed rows, which
		   // use BOTTOM|HCENTER (32|1) at the same point.
		   waveSvr.drawRipple(g, img_logo, true,3, 0, 0, logoWidth, state0_progress, logoX , logoY, 16 | 1 );
		   g.setClip( 0 , 0  , w , h );
       }
	  
       
	}
   /*===============state1动画=================*/ 
   public  boolean animReverse;
   /**
    * Painting also moves the bounce: timer walks 0..4 and back, so img_menu[0] swings between y
    * 102 and 106.
    */
   private void drawState1(Graphics g)
   {
	   g.setColor(255,255,255);//背景
	   g.fillRect(0,0,240,320);
	   
	   g.drawImage( img_menu[0],11,102+timer, 0 );
	   
       g.drawImage( img_menu[1], 133, 139,   0 );
       g.drawImage( img_menu[2], 139+musicOption*36, 162, 0);
       if(animReverse){
    	   if(timer==4)
    		   animReverse=false;
    	   else
    	   timer++;
       }
       else {if(timer==0)
    	   animReverse=true;
    	   else timer--;
       }
       
   }
   /*=================state1按键过程===========*/
   private void keyPressed_state1(int keyCode) {
		switch (keyCode) {
        // Two options, wrapping: moving up from 0 gives 1, and moving down from 1 gives 0.
        case KEY_NUM2: // 向上/向左
        case 1:
        case KEY_NUM4:
        case 3:
        	if (musicOption > 0)
            	musicOption--;
            else
				musicOption = 1;
			break;
		case KEY_NUM8: // 向下/向右
        case 2:
        case KEY_NUM6:
        case 4:
        	if (musicOption < 1)
				musicOption++;
			else
				musicOption = 0;
			break;
		case KEY_NUM5: // 确认
        case 5:
		case 6:
			// Title music is started only if it is not already playing. The state-1 fields are
			// then reset so a later return starts clean.
			if (musicOption == 0) { // 开启音乐
            	if(!musicOn)
            	{
            	 musicOn = true;
            	 music.play("/title.mid");
  		         music.setLoop(true);
            	}
            	 state = 2;
                 enterState();
				musicOption = 0;
				animReverse=false;
				timer=0;
			} else if (musicOption == 1) { // 关闭音乐
				if(musicOn)
            	{
            	 musicOn = false;
            	 music.stop();
            	}
				state = 2;
				enterState();
                musicOption = 0;
				animReverse=false;
				timer=0;
			}

			break;
		}

	}
   /*=================state2按键过程===========*/
   private void keyPressed_state2(int keyCode) {
		switch (keyCode) {
		// Seven options wrapping between 0 and 6: moving up from 0 gives 6, and moving down from 6
		// gives 0.
		case KEY_NUM2: // 向上/向左
		case 1:
		case KEY_NUM4:
		case 3:
			if (menuOption > 0)
				menuOption--;
			else
				menuOption = 6;
			break;
		case KEY_NUM8: // 向下/向右
		case 2:
		case KEY_NUM6:
		case 4:
			if (menuOption < 6)
				menuOption++;
			else
				menuOption = 0;
			break;
		case KEY_NUM5: // 确认
		case 5:
		case 6:
			switch (menuOption) {
			// The state is not changed yet; drawBlinds switches to loading when the wipe
			// completes.
			case 0:
				System.out.println("新游戏");
				transitionOn = true;
				state2_mode = 0;
				loadProgress = 0;
				break;
			case 1:
				// Continue starts the wipe only when a save exists; otherwise it just prints.
				if (store.readFlag()) {
					System.out.println("继续游戏");
					transitionOn = true;
					state2_mode = 0;
					loadProgress = 0;
					break;
				}
				System.out.println("没有存储");
				break;
			case 2:
				timer = 0;
				state = 4;
				enterState();
				break;
			case 3:
				state = 3;
				enterState();
				break;
			case 4:
				timer = 0;
				state = 5;
				enterState();
				break;
			case 5:
				state = 6;
				enterState();
				break;
			case 6:
				midlet.exitGame();
				break;
			}
			break;
		}
	}
   /*============state2动画=================*/
   public  int step;
   
   
   private void drawState2(Graphics g) {
		g.drawImage(img_title[0], 0, 0, 0);
		// Anchor 17 is TOP|HCENTER. The title strip sits at y 240 and the option image at y 250.
		g.drawImage(img_title[1], 240/2, 240, 17);
		switch(step){
		case 0:g.drawImage(img_menuOption[menuOption], 240/2, 250, 17);
			break;
		}
   }
       
   private void drawState3(Graphics g)//说明及资讯页面
   {
	   g.setColor(255,255,255);//背景
	   g.fillRect(0,0,240,320);
	   g.drawImage(img_story_select[0], 0, 0, 0 );//底图
	   g.drawImage(img_story_select[1], 0, 0, 0 );//底图
	   g.drawImage(img_story_select[2], 240/2, 15, 17);//底图
	   g.drawImage(img_story_select[3], 240/2, 230, 17);//底图
	   g.drawImage(img_story_select[4], 240/2, 240, 17);//底图
	   // The back image is aligned to the bottom-right corner of the 240x320 area.
	   g.drawImage(img_story_select[5], 240-img_story_select[5].getWidth(), 320-img_story_select[5].getHeight(), 0);//底图
	   g.setColor(255,0,0);//对白框
	   dialogBox.draw( g );
       }
   //state3按键过程
   private void keyPressed_state3(int keyCode) 
   {
	   switch (keyCode) {
			case KEY_NUM2: // 上一页
			case 1:
			case KEY_NUM4:
			case 3: {
				// Pages are numbered from 1 to pageCount; the index stops at both ends and does
				// not wrap.
				if (dialogBox.pageIndex > 1) {
					dialogBox.pageIndex--;
					dialogBox.showPage(dialogBox.pageIndex);
				}
				break;
			}
			case KEY_NUM8: // 下一页
			case 2:
			case KEY_NUM6:
			case 4: {
				if (dialogBox.pageIndex < dialogBox.pageCount) {
					dialogBox.pageIndex++;
					dialogBox.showPage(dialogBox.pageIndex);
				}
				break;
			}
			// Key code 7, or -7 after Math.abs, returns to the main menu.
			case 7: { // 返回主菜单
				state = 2;
				enterState();
				break;
			}
	   }
   }
    /*================音乐播放开关菜单=====================*/ 
   private void drawState5(Graphics g)
   {
	   g.drawImage( img_menu[0],0,0,0);
	   if(musicOn)g.drawImage( img_menu[1],  37,138,0);
	  
	   g.drawImage( img_menu[2],240-img_menu[2].getWidth(),320-img_menu[2].getHeight(),0);
   }
   //state5按键过程  
   private void keyPressed_state5(int keyCode) 
   {
	   switch (keyCode) {
		case KEY_NUM5:
	 	case 5:
		case 6:
			// Toggling starts or stops the looping title music right away.
			musicOn=!musicOn;
			if(musicOn)
			{
				this.music.play("/title.mid");	
				this.music.setLoop(true);
			}
			else this.music.stop();
			break;
		
		case 7: 
               state = 2;
               enterState();
               break;
	 }
   }
   
   //CG浏览
   private void drawState4(Graphics g)//cglist
   { 
	   g.setColor(255,255,255);//背景
	   g.fillRect(0,0,240,320);
	
	   // When CG_Count is 0 no CG is drawn, whatever img_cg holds.
	   if(CG_Count>0)
		   if(img_cg!=null)
		   {
			   g.drawImage(img_cg,0,0,0);
			   
		   }
	  
	   if(CG_Count<=0)
	   {
		   g.drawImage(img_story_select[0], 0, 0, 0 );//底图
		   g.drawImage(img_story_select[1], 0, 0, 0 );//底图
		   DialogBox.drawCaption(g, "暫無圖片", SCR_WIDTH/2,SCR_HEIGHT/2,17,0x663B15,0xFFF8F8,2);
	   }
	   
	   if(img_back!=null)
       g.drawImage( img_back, 240-img_back.getWidth(),320- img_back.getHeight(),0);
      
   }
 
   //state4按键过程
    private void keyPressed_state4(int keyCode) 
   {
	  
	   switch (keyCode) {
			case KEY_NUM4:
			case 3:
			{
				// Wraps backwards. With CG_Count 3, pressing left at index 0 sets index 2 and
				// loads /cg/cg2.png.
				if(this.CG_index>0)
				showCg(--CG_index);
				else
				{
					CG_index = CG_Count-1;
					showCg(CG_index);
				}
				break;
				}
			case KEY_NUM6:
			case 4:
			{
				if( CG_index<CG_Count-1)
				showCg( ++CG_index);
				else{CG_index=0;showCg(CG_index);}
				break;
				}
			case 7: {
				this.img_cg=null;   
				 System.gc();
				 state = 2;
				 enterState();
				 break;
			}
	   }
   }
    /**
     * The current CG is dropped before the next one loads, so only one CG image is held at a time.
     */
    private void showCg(int number)
     {
        img_cg=null; 
		System.gc();
		img_cg = loadImage("/cg/cg"+number+".png");
     }
   	
   /*================state7动画===================*/
   private void drawState7( Graphics g ) {
       /*
        * 载入界面
        */
	   g.setColor( 0x000000 );
       g.fillRect( 0, 0, 240, 320 );
       g.setColor( 0xD1E7FF );
       // The bar is 160 wide, centred, and 80 px above the bottom; on a 240-wide screen it starts
       // at x 40.
       g.fillRect( (SCR_WIDTH - 160) >> 1, (SCR_HEIGHT - 80), 160, 8 );
       g.setColor( 0xff0000 );
       g.fillRect( (SCR_WIDTH - 160) >> 1, SCR_HEIGHT - 80, loadProgress, 8 );
       g.setColor( 0xff0000 );
       // arrowCount cycles 0..5, showing 0 to 5 arrows.
       g.drawString( "LOADING " + ">>>>>>".substring ( 0, arrowCount), 120, SCR_HEIGHT - 50 ,17);
       // The count cycles 0..5, one step per paint.
       arrowCount = (arrowCount + 1) % 6;
   }
   /*==============state7载入过程===============*/
   private void updateState7()
   {
	   // Loading takes one tick per 4 px. The first tick (progress 0) stops the music, builds
	   // GameScreen and restores or resets progress. At 140 (tick 35) the stage is loaded; once
	   // the bar reaches 160, the next tick (41) enters state 10.
	   if (loadProgress < 160) {
			if (loadProgress == 0) {
				if (musicOn)
					music.stop();
				this.gameScreen = new GameScreen( this );
				// Saved chapter, section, event count and favorability are used only when a save
				// exists and Continue was chosen; New Game leaves menuOption at 0.
				if(store.readFlag()&&menuOption==1){
				this.gameScreen.chapter = store.readFirstValue();
				this.gameScreen.eventCounter = store.readThirdValue();
				this.gameScreen.section = store.readSecondValue();
				this.gameScreen.favorability = store.readValues();
				}
				else
				{ 
					this.gameScreen.chapter = 1;
					this.gameScreen.section = 0;
					this.gameScreen.eventCounter = 0;
					for (int i = 0; i < gameScreen.favorability.length; i++) {
	                    gameScreen.favorability[i] = 0;
	                }
				}
			}
			
			
			loadProgress += 4;

			// The exact value 140 is reached only because steps of 4 from 0 hit it; a step that
			// does not divide 140 would skip loading the stage.
			if (loadProgress == 140) {
				gameScreen.state = 1;
				gameScreen.resetDialog();
				//=================解析对白脚本=================================
				gameScreen.loadStage( gameScreen.chapter, gameScreen.section );
				// The script line at lineIndex is parsed right after loadStage, so the first
				// dialogue is ready before play starts.
				gameScreen.parseLine( DialogueScript.lines[gameScreen.lineIndex] );
			}
		} else {
			// The bar is reset for the next load; enterState for state 10 only releases images.
			loadProgress 	= 0;
			state  	 			= 10;
			enterState();
			if (musicOn) {
				music.play("/dialog.mid");	
				music.setLoop(true);
			}
		}
   }
   /*===============切场过程==================*/
   private void drawBlinds(Graphics g, int w, int h)
    {  int blindCount = w / BLIND_WIDTH + 1 ;
    blindStep += 1;
	   g.setClip( 0, 0, w, h );
		if(blindStep > 0)
		{
			g.setColor( 0x000000 );
			for(int i = 0; i < blindCount; i ++)
			{
				g.fillRect(
					-(blindStep - i) * BLIND_STEP + i * BLIND_WIDTH,0,
					( blindStep - i ) * BLIND_STEP,h );
			}
			
			// It ends at step 240/16 + 16/2 + 1 = 24, when strip 15 is 18 px wide and strip 16 is
			// 16 px wide, so every 16-px gap is covered.
			if (blindStep == 240 / BLIND_WIDTH + BLIND_WIDTH / BLIND_STEP + 1)
				switch ( state2_mode ) {
				case 0:
					state       = 7;
					enterState();
					// The counter and flag are reset so the menu takes keys again and a later wipe
					// starts from 0.
					blindStep = 0;
					transitionOn = false;
					break;
				}
		}
		
   }
   
}
