/*
 * Holds an 8-bit image of one, two or three dimensions on top of an ImageJ ImageStack. Its
 * per-slice byte arrays are kept in stack and addressed as stack[z][x + nx*y], and the image is
 * read and written as doubles through line, plane, block and centred-neighborhood methods. Caller
 * coordinates are shifted by border before indexing, and the line and plane variants follow the
 * current dir, so setDirection, or a Data overload that stores dir, must come first. With fast
 * off, the start and far end of an access are tested: bad reads throw, and writes running past the
 * far edge are clipped. Reads unmask bytes to 0..255; writes round and keep the low eight bits.
 */
package data;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;

/**
     Objet principal pour les calculs sur les images d'octets etendues.
     Les methodes d'acces aux valeurs sont independantes de la dimension.
     Les coordonnees sont decalees de la largeur du bord (border).

     Appeler enableFast() permet de communiquer directement avec les
     tableaux de pixels, sans controle des bornes.

     La variable dir designe la direction de lecture / ecriture :
     0, 1, 2 pour les lignes selon x, y, z ; 3, 4, 5 pour les plans XY, ZY, XZ.
*/

class ByteDataExtended extends Data{

  /** Format de donnees des pixels */
  private int type;

  /** Composantes Largeur, Hauteur, Profondeur de l'image */
  private int nx = 0;

  private int ny = 0;

  private int nz = 0;


  /** Nombre total de pixels dans l'image */
  private int size = 0;


  /** Dimension de l'image */
  private int  dimension;


  /** Frontiere de l'image */
  private int border;

  /**
   * The ImageJ stack that owns the slices; display and getImageProcessor go through it. In the
   * sharing constructors it is the caller's own stack or a new stack wrapping the caller's
   * processor.
   */
  private ImageStack   istack = null;

  /**
   * Slice arrays taken from istack.getImageArray(). Every pixel access casts an entry to byte[]
   * and indexes it as x + nx*y, so slice z of a 3D image is stack[z], and values are read as
   * unsigned with & 0xff.
   */
  private Object[] stack  = null ;

  /**
   * Boundary rule code, MIRROR by default. The shown methods never apply it themselves; it is
   * handed on to duplicates and to the temporary image used by updateBorder.
   */
  private int boundaryCondition;
  private int boundaryConstant;


  /**
   * Direction code for the line and plane overloads: X, Y, Z select lines and XY, ZY, XZ select
   * planes. It persists between calls, and several Data overloads overwrite it.
   */
  private int dir;

  /**
   * When true, get, put and getNeighborhood skip every range test and index the slice arrays
   * directly. It is false for each new instance, including copies made by duplicate and the
   * internal extracts.
   */
  private boolean fast=false;

  public static final int NOTDEFINED=-1;

  public static final int CONNECTIVITY_4=0;
  public static final int CONNECTIVITY_8=1;


  /**
     Construit une image vide a 1 dim.
     @param w Largeur de la ligne
  */
  public ByteDataExtended(int w){
    // A width below 1 is refused before anything is allocated. The result is one row in one slice,
    // with border 0, so caller coordinates index storage directly.
    if(w<1)throw new IndexOutOfBoundsException("The size of the image is incorrect");
    dimension =1;
    nx = w;
    ny = 1;
    nz = 1;
    size = nx;
    border = 0;
    boundaryCondition=MIRROR;
    istack = new ImageStack(w,1);

    ByteProcessor   ip  = new  ByteProcessor (w,1);
    istack.addSlice("",ip);
    // stack is read after the slice has been added so that it holds that slice's pixel array.
    stack = istack.getImageArray();
  }

  /**
     Construit une image de taille w * h pixels.
     @param w Largeur de l'image
     @param h Hauteur de l'image
  */
  public ByteDataExtended(int w, int h) {
    if(w<1 || h<1)throw new IndexOutOfBoundsException("The size of the image is incorrect");
    // A height of 1 makes this a 1D image even though a 2D processor backs it; for example, 5 by 1
    // gives dimension 1 and size 5.
    if (h==1) dimension=1; else dimension=2;
    nx = w;
    ny = h;
    nz = 1;
    size = nx * ny;
    border = 0;
    boundaryCondition=MIRROR;
    istack = new ImageStack(w,h);

    ByteProcessor   ip  = new  ByteProcessor (w,h);
    istack.addSlice("",ip);
    stack = istack.getImageArray();
  }


  /**
     Construit une image de taille w * h * n voxels.
     @param w La largeur (x) de l'image
     @param h La hauteur (y) de l'image
     @param n La longueur (z) de l'image
  */
  public ByteDataExtended(int w, int h, int n) {
    if(w<1 || h<1 || n<1)throw new IndexOutOfBoundsException("The size of the image is incorrect");
    // The dimension counts the axes that matter: 8x1x1 is 1D, 8x6x1 is 2D and 8x6x4 is 3D. A
    // volume of 8x1x4 also counts as 3D, since only h==1 together with n==1 gives 1D.
    if (h==1&&n==1)  dimension =1;
    else if (n==1)   dimension=2;
    else             dimension=3;
    nx = w;
    ny = h;
    nz = n;
    size = nx * ny * nz;
    border = 0;
    boundaryCondition=MIRROR;
    istack = new ImageStack(w,h);

    // Each z gets its own w by h processor, so stack ends with n arrays of w*h bytes each.
    for(int i=0; i<n;i++){
      ByteProcessor   ip  = new  ByteProcessor (w,h);
      istack.addSlice("",ip);
    }
    stack = istack.getImageArray();
  }


  /**
     Construit une Data partageant les pixels de ip.
     @param ip L'image de support pour construire l'objet.
  */
  public ByteDataExtended(ImageProcessor ip) {
    if (ny ==1) dimension=1; else dimension=2;
    nx = ip.getWidth();
    ny = ip.getHeight();
    nz = 1;
    size = nx * ny * nz;
    border = 0;
    if (ny ==1) dimension=1; else dimension=2;
    boundaryCondition=MIRROR;
    istack = new ImageStack(nx,ny);

    // ip becomes the only slice, so this object and ip work on one pixel array.
    istack.addSlice("",ip);
    stack = istack.getImageArray();
  }

  /**
     Construit une Data a partir de l'image imp.
     Les pixels sont partages : ils sont accessibles soit depuis l'image soit depuis cet objet.
     @param imp
  */
  public ByteDataExtended(ImagePlus imp) {
    ImageProcessor ip=imp.getProcessor();
    nx = imp.getWidth();
    ny = imp.getHeight();
    nz = imp.getStackSize();
    size = nx * ny * nz;

    // A single-slice image is wrapped by putting its current processor into a fresh stack. A
    // multi-slice image lends its own stack. In both cases writes made here reach imp's pixels.
    if (ny==1&&nz==1){
      dimension=1;
      istack = new ImageStack(nx,ny);
      istack.addSlice("",ip);
      stack = istack.getImageArray();
    }else if (nz==1){
      dimension=2;
      istack = new ImageStack(nx,ny);
      istack.addSlice("",ip);
      stack = istack.getImageArray();
    }else{
      dimension=3;
      istack = imp.getStack();
      stack = istack.getImageArray();
    }
    border = 0;
    boundaryCondition=MIRROR;
  }

  /**
     Construit une image a partir d'un canal d'une image couleur.
     @param imp  ImagePlus couleur
     @param Channel_choice : ROUGE 0, VERT=1, BLEU=2
   */
  public ByteDataExtended(ImagePlus imp, int Channel_choice){
    nx = imp.getWidth();
    ny = imp.getHeight();
    nz = imp.getStackSize();

    // The three channels are split into new arrays of nx*ny bytes taken from the current
    // ColorProcessor, so the chosen channel is a copy and later writes do not reach imp. A
    // processor of another kind makes the cast fail with ClassCastException.
    byte [] red= new byte[nx*ny];
    byte [] green= new byte[nx*ny];
    byte [] blue= new byte[nx*ny];
    ((ColorProcessor) imp.getProcessor()).getRGB(red,  green,  blue);

    // Only the current processor is used, so nz is reset to 1 and the result is 1D or 2D. A
    // channel code other than RED, GREEN or BLUE leaves istack and stack unset and dimension at 0.
    switch(Channel_choice) {
      case RED:
        if (nx<1) throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");
        if (ny<1) throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect.");
        if (ny==1) dimension=1; else dimension=2;
        this.nx =nx;  this.ny =ny; this.nz=1;
        size=nx*ny; boundaryCondition=MIRROR; dir=X;
        istack = new ImageStack(nx,ny);
        istack.addSlice("",red);
        stack = istack.getImageArray();
        break;

      case GREEN:
        if (nx<1) throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");
        if (ny<1) throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect.");
        if (ny==1) dimension=1; else dimension=2;
        this.nx =nx;  this.ny =ny; this.nz=1;
        size=nx*ny;
        boundaryCondition=MIRROR; dir=X;
        istack = new ImageStack(nx,ny);
        istack.addSlice("",green);
        stack = istack.getImageArray();
        break;

      case BLUE:
        if (nx<1) throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");
        if (ny<1) throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect.");
        if (ny==1) dimension=1; else dimension=2;
        this.nx =nx;  this.ny =ny; this.nz=1;
        size=nx*ny;
        boundaryCondition=MIRROR; dir=X;
        istack = new ImageStack(nx,ny);
        istack.addSlice("",blue);
        stack = istack.getImageArray();
        break;

      default:
        break;
    }
  }


  /**
     Construit une Data a partir de la structure de volume ist.
     Les pixels sont partages : ils sont accessibles soit depuis l'image soit depuis cet objet.
     @param ist
  */
  public ByteDataExtended(ImageStack ist){
    // ist is kept as given, so the stack and this object share slice arrays.
    istack=ist;
    dimension=3;
    nx = ist.getWidth();
    ny = ist.getHeight();
    nz = ist.getSize();
    size = nx * ny * nz;

    // For example, a 64x1 stack with one slice is 1D, and a 64x48 stack with one slice is 2D.
    if (ny==1&&nz==1) dimension=1;
    else if (nz==1)   dimension=2;
    else              dimension=3;

    border = 0;
    boundaryCondition=MIRROR;
    stack = istack.getImageArray();
  }

  /**
     Ne fait rien : aucune donnee n'est initialisee.
     @param img Image java
  */
  public ByteDataExtended(Image img){
  }


  /**
     Copie les pixels de img dans this.
     @param img Image a recopier
  */
  public void copy(Data img){
    // Only another ByteDataExtended of the same stored width, height and depth is accepted. A
    // different type or size throws IndexOutOfBoundsException before any byte moves. The sizes
    // compared are stored sizes, so any border is copied as well.
    if(img instanceof ByteDataExtended){
      if((nx==img.getWidth())&&(ny==img.getHeight())&&(nz==img.getZSize()) ){
        byte[] f1=null;
        byte[] f2=null;
        int q=nx*ny;
        for(int i=0;i<nz;i++){
          f2=(byte[])img.getReferencePixels()[i];
          f1=(byte[])stack[i];
          // A whole slice of nx*ny bytes goes in one arraycopy; with nx=4 and ny=3 that is 12
          // bytes per z.
          System.arraycopy(f2,0,f1,0,q);
        }
      }else{
        throw new IndexOutOfBoundsException("Bad dimensions");
      }
    }else{
      throw new IndexOutOfBoundsException("Input not a ByteDataExtended");
    }
    return;
  }


  /**
     Duplique l'image.
  */
  public Data  duplicate(){
    // The copy has the same stored size and boundary rule, but its border width is passed as 0 and
    // fast starts off. Coordinates on the copy therefore address storage directly.
    Data id=new ByteDataExtended(nx, ny,nz);
    id.setBoundaryCondition(boundaryCondition,0);
    byte[] f1=null;
    byte[] f2=null;
    int q=nx*ny;
    for(int i=0;i<nz;i++){
      f1=(byte[])id.getReferencePixels()[i];
      f2=(byte[])stack[i];
      System.arraycopy(f2,0,f1,0,q);
    }
    return id;
  }



  /**
     Duplique l'image et retourne une image du type demande
     (0 octets, 1 short, 2 float, 6 double ; null sinon).
  */
  public Data  duplicate(int type){
    Data id=null;
    byte[] f2=null;
    int q=nx*ny;
    // Each pixel is widened as an unsigned value, so a stored byte of -1 becomes 255 in the short,
    // float or double copy. An unknown type code returns null, and every branch resets the border
    // width of the copy to 0.
    switch(type){
      case BYTE:
        id=new ByteDataExtended(nx, ny,nz);
        id.setBoundaryCondition(boundaryCondition,0);
        byte[] f1B=null;
        for(int i=0;i<nz;i++){
          f1B=(byte[])id.getReferencePixels()[i];
          f2=(byte[])stack[i];
          System.arraycopy(f2,0,f1B,0,q);
        }
        return id;

      case SHORT:
        id=new ShortDataExtended(nx, ny,nz);
        id.setBoundaryCondition(boundaryCondition,0);
        short[] f1S=null;
        for(int i=0;i<nz;i++){
          f1S=(short[])id.getReferencePixels()[i];
          f2=(byte[])stack[i];
          for(int j=0;j<q;j++){
            f1S[j]=(short)(f2[j]&0xff);
          }
        }
        return id;

      case FLOAT:
        id=new FloatDataExtended(nx, ny,nz);
        id.setBoundaryCondition(boundaryCondition,0);
        float[] f1F=null;
        for(int i=0;i<nz;i++){
          f1F=(float[])id.getReferencePixels()[i];
          f2=(byte[])stack[i];
          for(int j=0;j<q;j++){
            f1F[j]=f2[j]&0xff;
          }
        }
        return id;

      case DOUBLE:
        id=new DoubleDataExtended(nx, ny,nz);
        id.setBoundaryCondition(boundaryCondition,0);
        double[] f1D=null;
        for(int i=0;i<nz;i++){
          f1D=(double[])id.getReferencePixels()[i];
          f2=(byte[])stack[i];
          for(int j=0;j<q;j++){
            f1D[j]=f2[j]&0xff;
          }
        }
        return id;

      default:
        return id;
    }
  }


  /**
     Copie un tableau d'octets (byte[], [][] ou [][][]) dans l'image.
     @param x  Tableau de la dimension de l'image
  */
  public void setPixels(Object x){
    int sx=0;
    int sy=0;
    int sz=0;

    // The array is indexed [x][y][z] and must match both the dimension and the stored size
    // exactly, else IllegalArgumentException. Values go in by plain byte copy with no border
    // shift, and an argument of any other type is ignored.
    if(x instanceof byte[]){
      sx=((byte[])x).length;
      if(dimension!=1 || nx!=sx ) throw new IllegalArgumentException("");
      for(int i=0;i<nx;i++)((byte[]) stack[0])[i]=((byte[])x)[i];
    }else if(x instanceof byte[][]){
      sx=((byte[][])x).length;
      sy=((byte[][])x)[0].length;
      if(dimension!=2 || nx!=sx || ny!=sy) throw new IllegalArgumentException("");
      for(int j=0;j<sy;j++){
        // Storage is row-major: element [i][j] lands at i + nx*j, so [2][1] in a 4-wide image goes
        // to index 6.
        for(int i=0;i<sx;i++)((byte[]) stack[0])[i+nx*j]=((byte[][])x)[i][j];
      }
    }else if(x instanceof byte[][][]){
      sx=((byte[][][])x).length;
      sy=((byte[][][])x)[0].length;
      sz=((byte[][][])x)[0][0].length;
      if(dimension!=3 || nx!=sx || ny!=sy || nz!=sz ) throw new IllegalArgumentException("");
      for(int k=0;k<sz;k++){
        for(int j=0;j<sy;j++){
          for(int i=0;i<sx;i++)((byte[]) stack[k])[i+nx*j]=((byte[][][])x)[i][j][k];
        }
      }
    }
  }

  /**
     Copie les pixels de l'image dans un tableau d'octets (byte[], [][] ou [][][]).
     @param x  Tableau de la dimension de l'image
  */
  public void getPixels(Object x){
    int sx=0;
    int sy=0;
    int sz=0;

    // This is the reverse of setPixels, with the same shape rules, [x][y][z] indexing and border
    // included. An array of another type is left untouched.
    if(x instanceof byte[]){
      sx=((byte[])x).length;
      if(dimension!=1 || nx!=sx ) throw new IllegalArgumentException("");
      for(int i=0;i<nx;i++)((byte[])x)[i]=((byte[]) stack[0])[i];
    }else if(x instanceof byte[][]){
      sx=((byte[][])x).length;
      sy=((byte[][])x)[0].length;
      if(dimension!=2 || nx!=sx || ny!=sy) throw new IllegalArgumentException("");
      for(int j=0;j<sy;j++){
        for(int i=0;i<sx;i++)((byte[][])x)[i][j]=((byte[]) stack[0])[i+nx*j];
      }
    }else if(x instanceof byte[][][]){
      sx=((byte[][][])x).length;
      sy=((byte[][][])x)[0].length;
      sz=((byte[][][])x)[0][0].length;
      if(dimension!=3 || nx!=sx || ny!=sy || nz!=sz ) throw new IllegalArgumentException("");
      for(int k=0;k<sz;k++){
        for(int j=0;j<sy;j++){
          for(int i=0;i<sx;i++)((byte[][][])x)[i][j][k]=((byte[]) stack[k])[i+nx*j];
        }
      }
    }

  }


  /**
     Valeur interpolee d'un pixel (1D).
  */
  public double getInterpolatedPixel(double x){
    return getInterpolatedPixel(x, 0, 0);
  }
  /**
     Valeur interpolee d'un pixel (2D).
  */
  public double getInterpolatedPixel(double x, double y){
    return getInterpolatedPixel(x, y, 0);
  }
  /**
     Interpolation lineaire, bi-lineaire ou tri-lineaire selon la dimension.
  */
  public double getInterpolatedPixel(double x, double y, double z){
    double value=0;
    int xx,yy,zz;
    double ax,ay,az;
    // Each case reads a neighborhood 2 wide whose first cell is at the floor of the coordinate,
    // since (2-1)/2 = 0 puts the centre on that cell. With fast off, a coordinate whose floor is
    // the last pixel on an axis makes the neighborhood read throw.
    switch (dimension) {
      case 1:
        double[] nbhs=new double[2]; //taille du voisinage
        xx=floor(x);
        ax=x-xx;
        getNeighborhood(xx, nbhs);
        // This equals (1-ax)*nbhs[0] + ax*nbhs[1]. At x=3.25, with 100 stored at 3 and 200 at 4,
        // it gives 0.75*100 + 0.25*200 = 125.
        value=ax*nbhs[1]-(ax-1)*nbhs[0];
        break;

      case 2:
        double[][] nbh2d=new double[2][2]; //taille du voisinage
        xx=floor(x);
        yy=floor(y);
        ax=x-xx;
        ay=y-yy;
        getNeighborhood(xx, yy, nbh2d);
        // nbh2d is indexed [x][y], so x0 blends the column at xx+1 along y and x1 the column at
        // xx; value = ax*col(xx+1) + (1-ax)*col(xx). With ax = ay = 0.5 the result is the mean of
        // the four corners.
        double x0=ax*(ay*nbh2d[1][1]-(ay-1)*nbh2d[1][0]);
        double x1=(ax-1)*(ay*nbh2d[0][1]-(ay-1)*nbh2d[0][0]);
        value=x0-x1;
        break;

      case 3:
        double[][][] nbh3d=new double[2][2][2];
        xx=floor(x);
        yy=floor(y);
        zz=floor(z);
        ax=x-xx;
        ay=y-yy;
        az=z-zz;
        getNeighborhood(xx, yy, zz, nbh3d);
        double x0z=ax*(ay*nbh3d[1][1][0]-(ay-1)*nbh3d[1][0][0])-(ax-1)*(ay*nbh3d[0][1][0]-(ay-1)*nbh3d[0][0][0]);
        double x1z=ax*(ay*nbh3d[1][1][1]-(ay-1)*nbh3d[1][0][1])-(ax-1)*(ay*nbh3d[0][1][1]-(ay-1)*nbh3d[0][0][1]);
        // x0z and x1z are the bilinear values on slices zz and zz+1, and the final blend is
        // (1-az)*x0z + az*x1z.
        value=x1z*az-x0z*(az-1);
        break;
    }
    return value;
  }



  /************* GET, PUT, NEIGHBORHOOD Standard Methods for dim()=1,2,3 ***********************/

  /**
     Lit les pixels de l'image depuis l'origine.
     @param  t Tableau de sortie correctement formatte (double[],[][], [][][]).
  */
  public void get(Object t){
    get(new  Coordinate(0, 0, 0), t);
  }
  /**
     Ecrit les pixels dans l'image depuis l'origine.
     @param  t Tableau d'entree correctement formatte (double[],[][], [][][]).
  */
  public void put(Object t){
    // Origin means inner coordinates (0,0,0); the overloads called from here add border
    // themselves.
    put(new Coordinate(0, 0, 0), t);
  }
  /**
     Retourne la valeur du pixel aux coordonnees pc (decalees du bord).
  */
  public double  get(Coordinate pc){
    // The border shifts y only for 2D and 3D and z only for 3D, so a 2D image with a border still
    // reads slice 0.
    pc=pc.add(new Coordinate(border,dimension>1?border:0,dimension>2?border:0));
    //Acces rapide
    if(fast) return (((byte[])stack[pc.z])[(pc.x+nx*pc.y)]&0xff);

    // With fast off, a failing index is caught and reported as ArrayStoreException naming the
    // first axis found out of range. If no axis is found out of range, a plain
    // IndexOutOfBoundsException follows.
    try{return (((byte[])stack[pc.z])[pc.x+nx*pc.y]&0xff);}
    catch(ArrayIndexOutOfBoundsException ex){
      //controle dimension par dimension (les cas s'enchainent)
      switch(dimension){
      case 3:
        if(pc.z<0)throw new ArrayStoreException("z = "+pc.z+" out of bounds z<0");
        if(pc.z>=nz)throw new ArrayStoreException("z = "+pc.z+" out of bounds z >= nz");
      case 2:
        if(pc.y<0)throw new ArrayStoreException("y = "+pc.y+" out of bounds y<0");
        if(pc.y>=ny)throw new ArrayStoreException("y = "+pc.y+" out of bounds y >= ny");
      case 1:
        if(pc.x<0)throw new ArrayStoreException("x = "+pc.x+" out of bounds x<0");
        if(pc.x>=nx)throw new ArrayStoreException("x = "+pc.x+" out of bounds x >= nx");
        break;
      default:
        break;
      }
      throw new IndexOutOfBoundsException();
    }
  }


  /**
     Positionne la valeur 'val' a la position pc (decalee du bord).
  */
  public void put(Coordinate pc,double val){
    // The border shift is the same as in the single-pixel get. val is rounded half up and only its
    // low eight bits are kept, so 255.6 stores 0 and 300 stores 44.
    pc=pc.add(new Coordinate(border,dimension>1?border:0,dimension>2?border:0));
    if(fast){
      ((byte[])stack[pc.z])[(pc.x+nx*pc.y)]=(byte)round(val);
      return;
    }
    try{
      ((byte[])stack[pc.z])[pc.x+nx*pc.y]=(byte)round(val);
      return;
    }
    catch(ArrayIndexOutOfBoundsException ex){
      //controle dimension par dimension (les cas s'enchainent)
      switch(dimension){
      case 3:
        if(pc.z<0)throw new ArrayStoreException("z = "+pc.z+" out of bounds z<0");
        if(pc.z>=nz)throw new ArrayStoreException("z = "+pc.z+" out of bounds z >= nz");
      case 2:
        if(pc.y<0)throw new ArrayStoreException("y = "+pc.y+" out of bounds y<0");
        if(pc.y>=ny)throw new ArrayStoreException("y = "+pc.y+" out of bounds y >= ny");
      case 1:
        if(pc.x<0)throw new ArrayStoreException("x = "+pc.x+" out of bounds x<0");
        if(pc.x>=nx)throw new ArrayStoreException("x = "+pc.x+" out of bounds x >= nx");
        break;
      default:
        break;
      }
      throw new IndexOutOfBoundsException();
    }
  }



  /**
      Lit les pixels de l'image dans un tableau.
      @param  pc Coordonnees du premier pixel lu.
      @param  out Tableau de sortie correctement formatte (double[],[][], [][][]).
  */
  public void get(Coordinate pc, Object out){
    // Dispatch is first by this image's dimension, then by the rank of out. A 1D image given a 2D
    // or 3D array reads a block with y and z forced to 0. A 3D image given double[] or double[][]
    // reads a line or plane along dir. An out of any other type is left untouched.
    switch(dimension){
    case 1:
      if( out instanceof double[] ) get( pc.x,(double[])out);
      else if(out instanceof double[][] )  get( pc.x, 0,(double[][])out);
      else if (out instanceof double[][][] ) get( pc.x, 0, 0, (double[][][])out);
      break;
    case 2:
      if( out instanceof double[] ) get( pc.x,pc.y,(double[])out);
      else if(out instanceof double[][] ){
        get( pc.x,pc.y,(double[][])out);
      }else if (out instanceof double[][][] ){
        get( pc.x,pc.y, pc.z, (double[][][])out);
      }
      break;
    case 3:
      if( out instanceof double[] ) get( pc.x,pc.y, pc.z,(double[])out);
      else if(out instanceof double[][] ){
        get( pc.x,pc.y,pc.z, (double[][])out); //Une coupe
      }else if (out instanceof double[][][] ){
        get( pc.x,pc.y,pc.z,(double[][][])out);
      }
      break;
    }
    return;
  }


  /**
      Ecriture des pixels 'in' dans 'this'.
      @param  pc Coordonnees du premier pixel ecrit.
      @param  in Tableau d'entree correctement formatte (double[],[][], [][][]).
  */
  public void put(Coordinate pc, Object in){
    // This mirrors the get dispatch: the rank of in picks a line along dir, a 2D block or plane,
    // or a 3D block. An in of any other type writes nothing.
    switch(dimension){
    case 1:
      if( in instanceof double[] ) put( pc.x,(double[])in);
      else if(in instanceof double[][] )  put( pc.x, 0,(double[][])in);
      else if(in instanceof double[][][] ) put( pc.x, 0,0, (double[][][])in);
      break;
    case 2:
      if( in instanceof double[] ) put( pc.x,pc.y,(double[])in);
      else if(in instanceof double[][] ){
        put( pc.x,pc.y,(double[][])in);
      }else if(in instanceof double[][][] ){
        put( pc.x,pc.y, pc.z, (double[][][])in);
      }
      break;
    case 3:
      if( in instanceof double[] ) put( pc.x, pc.y, pc.z,(double[])in);
      else if(in instanceof double[][] ){
        put( pc.x,pc.y,pc.z, (double[][])in);
      }else if (in instanceof double[][][] ){
        put( pc.x,pc.y,pc.z,(double[][][])in);
      }
      break;
    }
    return;
  }

  /* lecture d'un bloc 3D */
  public void get(int x,int y, int z, double[][][] out){
    // All three coordinates are shifted by border here. The shape of out, [sx][sy][sz], sets the
    // block size, and (x,y,z) is its corner.
    x+=border;
    y+=border;
    z+=border;

    int sx=out.length;
    int sy=out[0].length;
    int sz=out[0][0].length;

    //Acces rapide: travail directement sur le primitive array de reference
    if(fast){
      int z2=z;
      int x1=x+y*nx;//row begin
      // skip moves from the end of one block row to the start of the next: with nx=10 and sx=4 it
      // is 6. Each slice restarts at row offset x1 while z2 advances.
      int skip=nx-sx;//end of row
      for(int k=0;k<sz;k++){ //coupes
        int x2=x1;
        for(int j=0;j<sy;j++){
          for(int i=0;i<sx;i++){
            out[i][j][k]=(((byte[])stack[z2])[x2++]&0xff);
          }
          x2+=skip; //saute ligne
        }
        z2++; //next slice
      }
      return;
    }

    // Acces non rapide : controle sur les coordonees d'acces en x y z
    try{
      // Indexing stack[-1] always throws ArrayIndexOutOfBoundsException, which is how a failed x
      // test jumps to the catch. x needs its own tests because x + y*nx can stay inside the slice
      // array when x is outside its row. The third read covers z and, through the index, y.
      if(x<0){double a=(((byte[])stack[-1])[0]);}
      if(x>=nx){double a=(((byte[])stack[-1])[0]);}
      double a=(((byte[])stack[z])[x+y*nx]);
    }
    catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,y,z,nx,ny,nz); return;}
    catch(NullPointerException ex2){ MessageOutofBounds(x,y,z,nx,ny,nz); return;}

    // The second stage checks the far corner of the block. A block reaching past the image ends in
    // ArrayStoreException, and nothing is clipped.
    try{
      if((x+sx)>nx){ double a=(((byte[])stack[-1])[0]);} //Outside in x
      //Outside in y and z:
      double a=(((byte[])stack[z+sz-1])[x+sx-1+(y+sy-1)*nx]);
      int z2=z;
      int x1=x+y*nx;//row begin
      int skip=nx-sx;//end of row
      for(int k=0;k<sz;k++){ //coupes
        int x2=x1;
        for(int j=0;j<sy;j++){
          for(int i=0;i<sx;i++){
            out[i][j][k]=(((byte[])stack[z2])[x2++]&0xff);
          }
          x2+=skip; //saute ligne
        }
        z2++; //next slice
      }
    }catch(ArrayIndexOutOfBoundsException ex){throw new ArrayStoreException(ex+("Out the image"));}
    catch(NullPointerException ex2){throw new ArrayStoreException(ex2+("Out the image"));}
  }



  /* lecture d'un plan selon la direction dir (3: XY, 4: ZY, 5: XZ) */
  public void get(int x,int y, int z, double[][] out){
    Data extract=null;

    // The switch is on the stored dir. Line codes X, Y and Z reach the default and throw
    // ArrayStoreException.
    switch(dir){
    case XY: { //plan XY (z fixe)
      if(fast){
        x+=border;
        y+=border;
        z+=border;
        int sx=out.length;
        int sy=out[0].length;
        int x1=y*nx+x; //row begin
        int skip=nx-sx; //row end
        for(int j=0;j<sy;j++) {
          for(int i=0;i<sx;i++)out[i][j]=(((byte[])stack[z])[x1++]&0xff);
          x1+=skip;
        }
        return;
      }
      // The whole slice zb is copied into a border-free 2D image, and the block is read from that
      // copy at the stored x and y. The block's bounds are therefore checked by the 2D get.
      extract=new ByteDataExtended(nx,ny);
      Object[] extPix=extract.getReferencePixels();
      int zb=z+border;
      try{
        int q=nx*ny;
        for(int i=0;i<q;i++){((byte[])extPix[0])[i]=(((byte[])stack[zb])[i]);}
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      catch(NullPointerException ex2){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      extract.get(x+border,y+border,out);
      return;
    }

    case ZY: { //plan ZY (x fixe)
      // out's first index runs along z and its second along y, so out[i][j] is the voxel (x, y+j,
      // z+i) after the border shift.
      if(fast){
        x+=border;
        y+=border;
        z+=border;
        int sx=out.length;
        int sy=out[0].length;
        int x0=y*nx+x;
        for(int j=0;j<sy;j++){
          int z2=z;
          for(int i=0;i<sx;i++){
            out[i][j]=(((byte[])stack[z2])[x0]&0xff);
            z2++;
          }
          x0+=nx;
        }
        return;
      }
      // The checked path builds an nz by ny image whose x axis is z: its pixel (k, j) is
      // stack[k][xb + j*nx]. The checked 2D block read on it then does the range tests, with
      // z+border as x and y+border as y.
      extract=new ByteDataExtended(nz,ny);
      Object[] extPix=extract.getReferencePixels();
      int xb=x+border;
      try{
        int x0=xb;
        int q=0;
        for(int j=0; j<ny; j++){
          for(int k=0; k<nz; k++){
            ((byte[])extPix[0])[q++]=(((byte[])stack[k])[x0]);
          }
          // x0 moves one row down per j, so after the k loop it points at column xb of the next
          // row.
          x0+=nx;
        }
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(xb,0,0,nx,ny,nz);return;}
      extract.get(z+border,y+border,out);
      return;
    }

    case XZ: { //plan XZ (y fixe)
      if(fast){
        x+=border;
        y+=border;
        z+=border;
        int sx=out.length;
        int sy=out[0].length;
        // out[i][j] is the voxel (x+i, y, z+j): each j moves to the next slice with the same
        // in-slice offset.
        int x0=y*nx+x;
        for(int j=0;j<sy;j++){
          for(int i=0;i<sx;i++){
            out[i][j]=(((byte[])stack[z])[i+x0]&0xff);
          }
          z++;
        }
        return;
      }
      // The copy is nx by nz with slices as its rows: its pixel (i, k) is row yb of slice k. The
      // 2D block read then takes z+border as its row.
      extract=new ByteDataExtended(nx,nz);
      Object[] extPix=extract.getReferencePixels();
      int yb=y+border;
      try{
        int y0=yb*nx;
        int q=0;
        for(int k=0; k<nz; k++){
          for(int i=0; i<nx; i++){
            ((byte[])extPix[0])[q++]=(((byte[])stack[k])[i+y0]);
          }
        }
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(0,yb,0,nx,ny,nz);return;}
      extract.get(x+border,z+border,out);
      return;
    }

    default:
      throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }

  /* lecture d'une ligne selon la direction dir (0: x, 1: y, 2: z) */
  public void get(int x,int y, int z, double[] out){
    Data extract=null;

    switch(dir){
    case X: {
      // Reads out.length pixels along the row from (x,y) on slice z, all border-shifted, with no
      // checks.
      if(fast){
        x+=border;
        y+=border;
        z+=border;
        int sx=out.length;
        int x1=y*nx+x; //begining of a row
        for(int i=0; i<sx;i++) out[i]=(((byte[])stack[z])[x1++]&0xff);
        return;
      }
      // The checked X and Y cases copy slice z+border into a border-free 2D image and let its
      // checked 2D line read do the range tests. The copy's dir is set explicitly so that the line
      // runs the same way.
      extract=new ByteDataExtended(nx,ny);
      byte[] extPix=(byte[])extract.getReferencePixels()[0];
      int zb=z+border;
      try{
        int q=0;
        int n=nx*ny;
        for(int i=0;i<n;i++){extPix[q]=((byte[])stack[zb])[q];q++;}
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      catch(NullPointerException ex2){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      extract.setDirection(X);
      extract.get(x+border,y+border,out);
      return;
    }

    case Y: {
      if(fast){
        x+=border;
        y+=border;
        z+=border;
        int sy=out.length;
        int x1=y*nx+x;
        for(int i=0; i<sy;i++) {
          out[i]=(((byte[])stack[z])[x1]&0xff);
          x1+=nx;
        }
        return;
      }
      extract=new ByteDataExtended(nx,ny);
      byte[] extPix=(byte[])extract.getReferencePixels()[0];
      int zb=z+border;
      try{
        int q=0;
        int n=nx*ny;
        for(int i=0;i<n;i++){extPix[q]=((byte[])stack[zb])[q];q++;}
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      catch(NullPointerException ex2){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      extract.setDirection(Y);
      extract.get(x+border,y+border,out);
      return;
    }

    case Z: {
      if(fast){
        x+=border;
        y+=border;
        z+=border;
        int sz=out.length;
        // Reads along z at fixed (x,y): the in-slice offset x0 stays put while the slice index
        // advances.
        int x0=y*nx+x;
        for(int i=0; i<sz;i++) {out[i]=(((byte[])stack[z++])[x0]&0xff);}
        return;
      }
      // Here the copy is nz by ny with z as its x axis, so a direction-X line read on it at
      // (z+border, y+border) walks along z.
      extract=new ByteDataExtended(nz,ny);
      byte[] extPix=(byte[])extract.getReferencePixels()[0];
      int xb=x+border;
      try{
        int x2=0;
        int x0=xb;
        for(int j=0; j<ny;j++){
          for(int i=0; i<nz;i++) extPix[x2++]=(((byte[])stack[i])[x0]);
          x0+=nx;
        }
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(xb,0,0,nx,ny,nz);return;}
      catch(NullPointerException ex2){MessageOutofBounds(xb,0,0,nx,ny,nz);return;}
      extract.setDirection(X);
      extract.get(z+border,y+border,out);
      return;
    }

    default:
      throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }


  /* lecture d'un bloc 2D */
  public void get(int x,int y, double[][] out){
    // Only x and y are shifted by border, and the read always uses slice 0.
    x+=border;
    y+=border;

    int sx=out.length;
    int sy=out[0].length;

    //Acces rapide: travail directement sur le primitive array de reference
    if(fast){
      int x1=x+y*nx;        //row begin
      int skip=nx-sx;       //end of row

      for(int j=0;j<sy;j++){
        for(int i=0;i<sx;i++){
          out[i][j]=(((byte[])stack[0])[x1++]&0xff);
        }
        x1+=skip;
      }
      return;
    }

    // First stage: x must lie within the row, and x + y*nx must lie inside slice 0, which rejects
    // rows outside 0..ny-1 for an in-row x. A failure here goes through MessageOutofBounds.
    try{
      if(x<0){double tmp=((byte[])stack[-1])[0];}
      if(x>=nx){double tmp=((byte[])stack[-1])[0];}
      double tmp=((byte[])stack[0])[(x+y*nx)];
    }
    catch(ArrayIndexOutOfBoundsException ex){
      MessageOutofBounds(x,y,0,nx,ny,nz);
      return;
    }

    // Second stage: the right edge must satisfy x+sx <= nx, and the block's last pixel must lie
    // inside the slice. With nx=10 and ny=8, a 4x3 block at x=7 fails because 7+4 > 10, and the
    // result is ArrayStoreException.
    try{
      if(x+sx>nx){double tmp=((byte[])stack[-1])[0];} //Outside in x
      double tmp=((byte[])stack[0])[(x+sx-1+(y+sy-1)*nx)]; //Outside in y
      int x1=x+y*nx;//Begining of row
      int skip=nx-sx;//end of row
      for(int j=0;j<sy;j++){
        for(int i=0;i<sx;i++) out[i][j]=(((byte[])stack[0])[x1++]&0xff);
        x1+=skip;
      }
      return;
    }
    catch(ArrayIndexOutOfBoundsException ex){throw new ArrayStoreException(ex+"Out of the image");}
  }



  /* lecture d'une ligne 2D selon la direction dir (0: x, 1: y) */
  public void get(int x,int y, double[] out){
    x+=border;
    y+=border;

    // The line runs along X or Y within slice 0; any other dir throws.
    switch(dir){
    case X: {
      int sx=out.length;
      if(fast){
        int x1=y*nx+x;
        for(int i=0; i<sx;i++){
          out[i]=(((byte[])stack[0])[x1++]&0xff);
        }
        return;
      }
      //Controle sur les coordonnees X Y
      try{
        // For X, only x < nx and the row are tested first. A negative x is caught in the second
        // stage and ends in ArrayStoreException rather than the per-axis message.
        if(x>=nx){double tmp=((byte[])stack[-1])[0];}
        double tmp=((byte[])stack[0])[(y*nx)];
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,y,0,nx,ny,nz);return;}

      try{
        if(x<0){double tmp=((byte[])stack[-1])[0];}
        if(x+sx>nx){double tmp=((byte[])stack[-1])[0];} //Outside in x
        int x1=y*nx+x; //row begin
        for(int i=0;i<sx;i++){
          out[i]=(((byte[])stack[0])[x1++]&0xff);
        }
        return;
      }catch(ArrayIndexOutOfBoundsException ex){throw new ArrayStoreException(ex+" Out of the image");}
    }

    case Y: {
      int sy=out.length;
      if(fast){
        int x1=y*nx+x;
        for(int i=0;i<sy;i++){
          out[i]=(((byte[])stack[0])[x1]&0xff);
          x1+=nx;
        }
        return;
      }
      //Controle sur les coordonnees X
      try{
        if(x<0){double tmp=((byte[])stack[-1])[0];}
        if(x>=nx){double tmp=((byte[])stack[-1])[0];}
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,0,0,nx,ny,nz);return;}

      try{
        // The read at the column's last row checks that y+sy-1 is below ny; with ny=5, y=2 and
        // sy=4 it needs row 5 and fails.
        double tmp=((byte[])stack[0])[(x+(y+sy-1)*nx)]; //Outside in y
        int x1=y*nx+x;
        for(int i=0;i<sy;i++){
          out[i]=(((byte[])stack[0])[x1]&0xff);
          x1+=nx;
        }
        return;
      }
      catch(ArrayIndexOutOfBoundsException ex){throw new ArrayStoreException(ex+" Out of the image");}
    }

    default:
      throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }


  /* lecture d'une ligne 1D */
  public void get(int x,double[] out){
    // 1D lines use only x and slice 0. With nx=10, a read of 4 values from x=6 is the last that
    // fits, since 6+4 = 10.
    x+=border;
    int sx=out.length;
    if(fast){
      int j=x;
      for(int i=0; i<sx;i++) out[i]=(((byte[])stack[0])[j++]&0xff);
      return;
    }
    //Controle sur x
    try{
      if(x<0){double a=((byte[])stack[-1])[0];}
      if(x>=nx){double a=((byte[])stack[-1])[0];}
    }
    catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,0,0,nx,ny,nz);return;}
    try{
      if(x+sx>nx){double a=((byte[])stack[-1])[0];} //Outside in x
      int j=x;
      for(int i=0; i<sx;i++) out[i]=(((byte[])stack[0])[j++]&0xff);
      return;
    }
    catch(ArrayIndexOutOfBoundsException ex){throw new ArrayStoreException(ex+" Out of the image");}
  }


  /* ecriture d'un bloc 3D ; hors mode rapide le bloc est tronque au bord de l'image */
  public void put(int x,int y,int z,double[][][] in){
    // Writes follow the same corner rules as the 3D block read, and each double is rounded half up
    // and cut to a byte.
    x+=border;
    y+=border;
    z+=border;
    int sx=in.length;
    int sy=in[0].length;
    int sz=in[0][0].length;

    //Acces rapide: travail directement sur le primitive array de reference
    if(fast) {
      int x0=x+y*nx;
      for(int k=0;k<sz;k++){
        int j1=x0;
        for(int j=0;j<sy;j++){
          for(int i=0;i<sx;i++) ((byte[])stack[z])[i+j1]=(byte)round(in[i][j][k]);
          j1+=nx; //next row
        }
        z++;
      }
      return;
    }
    //controle sur X et Y
    try{
      if(x<0){double tmp=((byte[])stack[-1])[0];}
      if(x>=nx){double tmp=((byte[])stack[-1])[0];}
      double tmp=((byte[])stack[z])[x+y*nx];
    }
    /* Outside the image bounds     */
    catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,y,z,nx,ny,nz);return;}
    catch(NullPointerException ex2){MessageOutofBounds(x,y,z,nx,ny,nz);return;}
    // x0 and z1 are set before the try so that the clipping path below starts from the same
    // corner.
    int x0=x+y*nx;
    int z1=z;
    try{
      if(x+sx>nx){double tmp=((byte[])stack[-1])[0];} //Outside in x
      double tmp=((byte[])stack[z+sz-1])[x+sx-1+(y+sy-1)*nx]; //Outside in y and z
      for(int k=0;k<sz;k++){
        int j=x0;
        for(int i=0;i<sy;i++) {
          for(int j2=0;j2<sx;j2++) ((byte[])stack[z1])[j2+j]=(byte)round(in[j2][i][k]);
          j+=nx; //next row
        }
        z1++;
      }
      return;
    }
    catch(ArrayIndexOutOfBoundsException | NullPointerException ex){
      //partie commune entre in et l'image
      if(x+sx>nx) sx=nx-x;
      if(y+sy>ny) sy=ny-y;
      if(z+sz>nz) sz=nz-z;
      // Clipping removes only overhang on the far sides: with nx=10, x=8 and sx=4, in[0..1] go to
      // columns 8 and 9. The near side was already tested, for x directly and for y and z through
      // the start index.
      for(int k=0;k<sz;k++){
        int j=x0;
        for(int i=0;i<sy;i++) {
          for(int j2=0;j2<sx;j2++) ((byte[])stack[z1])[j2+j]=(byte)round(in[j2][i][k]);
          j+=nx;
        }
        z1++;
      }
      return;
    }
  }



  /**
     Ecrit le plan 'in' dans 'this' selon la direction dir (3: XY, 4: ZY, 5: XZ).
     Hors mode rapide le plan est tronque au bord de l'image.
  */
  public void put(int x,int y,int z,double[][] in){

    // All three coordinates are shifted by border. in is indexed [first plane axis][second], as in
    // the plane reads: [x][y] for XY, [z][y] for ZY and [x][z] for XZ.
    x+=border;
    y+=border;
    z+=border;

    if(fast){
      int sx=in.length;
      int sy=in[0].length;
      switch(dir){
      case XY: { //plan X Y (z fixe)
        int x0=y*nx+x;
        for(int i=0;i<sy;i++){
          for(int j=0;j<sx;j++){ ((byte[])stack[z])[j+x0]=(byte)round(in[j][i]);}
          x0+=nx;
        }
        return;
      }
      case ZY: { //plan Z Y (x fixe)
        int x0=y*nx+x;
        for(int i=0; i<sy; i++){
          // For ZY, in[j][i] goes to slice z+j at row y+i, in the same column x.
          for(int j=0; j<sx; j++){ ((byte[])stack[z+j])[x0]=(byte)round(in[j][i]);}
          x0+=nx;
        }
        return;
      }
      case XZ: { //plan X Z (y fixe)
        int x0=y*nx+x;
        for(int i=0; i<sy; i++){
          // For XZ, in[j][i] goes to (x+j, y, z+i), moving one slice per i.
          for(int j=0; j<sx; j++){ ((byte[])stack[z])[x0+j]=(byte)round(in[j][i]);}
          z++;
        }
        return;
      }
      default:
        throw new ArrayStoreException("Unexpected direction"+dir);
      }
    }

    //Controle sur deborement en x y z
    try{
      // The start must lie inside the image, as for reads; only overhang past the far edges is
      // clipped below.
      if(x<0){double tmp=((byte[])stack[-1])[0];}
      if(x>=nx){double tmp=((byte[])stack[-1])[0];}
      double tmp=((byte[])stack[z])[x+y*nx];
    }
    catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,y,z,nx,ny,nz);return;}
    catch(NullPointerException ex2){MessageOutofBounds(x,y,z,nx,ny,nz);return;}

    int sx=in.length;
    int sy=in[0].length;
    switch(dir){
    case XY:
      try{
        if(x+sx>nx){double tmp2=((byte[])stack[-1])[0];} //Outside in x
        double tmp=((byte[])stack[z])[x+sx-1+(y+sy-1)*nx];
        int x0=x+y*nx;
        for(int i=0;i<sy;i++){
          for(int j=0;j<sx;j++){
            ((byte[])stack[z])[j+x0]=(byte)round(in[j][i]);
          }
          x0+=nx;
        }
        return;
      }
      catch(ArrayIndexOutOfBoundsException ex){
        // For example, nx=10, x=7 and a plane 5 wide keep sx = 3; ny=6, y=4 and sy=4 keep sy = 2.
        if(x+sx>nx)sx=nx-x;
        if(y+sy>ny)sy=ny-y;
        int x0=x+y*nx;
        for(int i=0;i<sy;i++){
          for(int j=0;j<sx;j++){
            ((byte[])stack[z])[j+x0]=(byte)round(in[j][i]);//copie dans la coupe
          }
          x0+=nx;
        }
        return;
      }
    case ZY:
      try{
        if(x+sx>nx){double tmp2=((byte[])stack[-1])[0];} //Outside in x
        double tmp=((byte[])stack[z+sx-1])[x+(y+sy-1)*nx];
        int x0=x+y*nx;
        for(int i=0;i<sy;i++){
          for(int j=0;j<sx;j++){
            ((byte[])stack[z+j])[x0]=(byte)round(in[j][i]);
          }
          x0+=nx;
        }
        return;
      }
      catch(ArrayIndexOutOfBoundsException | NullPointerException ex){
        // For ZY the first axis of in is z, so sx is clipped against nz and sy against ny.
        if(y+sy>ny)sy=ny-y;
        if(z+sx>nz)sx=nz-z;
        int x0=x+y*nx;
        for(int i=0;i<sy;i++){
          for(int j=0;j<sx;j++){
            ((byte[])stack[z+j])[x0]=(byte)round(in[j][i]);
          }
          x0+=nx;
        }
        return;
      }
    case XZ: {
      int z1=z;
      try{
        if(x+sx>nx){double tmp2=((byte[])stack[-1])[0];} //Outside in x
        double tmp=((byte[])stack[z+sy-1])[x+sx-1+y*nx];
        int x0=x+y*nx;
        for(int i=0;i<sy;i++){
          for(int j=0;j<sx;j++){
            ((byte[])stack[z1])[x0+j]=(byte)round(in[j][i]);
          }
          z1++;
        }
        return;
      }
      catch(ArrayIndexOutOfBoundsException | NullPointerException ex){
        // For XZ the second axis of in is z, so sy is clipped against nz and sx against nx.
        if(x+sx>nx)sx=nx-x;
        if(z+sy>nz)sy=nz-z;
        int x0=x+y*nx;
        for(int i=0;i<sy;i++){
          for(int j=0;j<sx;j++){
            ((byte[])stack[z1])[x0+j]=(byte)round(in[j][i]);
          }
          z1++;
        }
        return;
      }
    }
    default:
      throw new ArrayStoreException("Unexpected direction"+dir);
    }

  }

  /* ecriture d'une ligne selon la direction dir (0: x, 1: y, 2: z) */
  public void put(int x,int y,int z,double[] in){
    x+=border;
    y+=border;
    z+=border;

    // Fast mode writes the whole line along dir with no clipping.
    if(fast){
      int sz=in.length;
      switch(dir){
      case X: {
        int x0=x+y*nx;
        for(int i=0;i<sz;i++) ((byte[])stack[z])[x0++]=(byte)round(in[i]);
        return;
      }
      case Y: {
        int x0=x+y*nx;
        for(int i=0;i<sz;i++){
          ((byte[])stack[z])[x0]=(byte)round(in[i]);
          x0+=nx;
        }
        return;
      }
      case Z: {
        int x0=x+y*nx;
        for(int i=0;i<sz;i++) ((byte[])stack[z++])[x0]=(byte)round(in[i]);
        return;
      }
      default:
        throw new ArrayStoreException("Unexpected direction"+dir);
      }
    }

    // x0 is computed before the checks and then reused as the running write position.
    int x0=x+y*nx;
    try{
      if(x<0){double tmp2=((byte[])stack[-1])[0];}
      if(x>=nx){double tmp2=((byte[])stack[-1])[0];}
      double tmp=(((byte[])stack[z])[x+y*nx]); //acces en x
    }
    catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,y,z,nx,ny,nz);return;}
    catch(NullPointerException ex2){MessageOutofBounds(x,y,z,nx,ny,nz);return;}

    int sz=in.length;
    switch(dir){
    case X:
      try{
        if(x+sz>nx){double tmp2=((byte[])stack[-1])[0];} //Outside in x
        for(int i=0;i<sz;i++){
          ((byte[])stack[z])[x0++]=(byte)round(in[i]);
        }
        return;
      }catch(ArrayIndexOutOfBoundsException ex){
        // Only nx-x pixels fit: with nx=10, x=7 and a line of 5, in[0..2] are written.
        int x1=x+y*nx;
        int n=nx-x;
        for(int i=0;i<n;i++){
          ((byte[])stack[z])[x1++]=(byte)round(in[i]);
        }
        return;
      }
    case Y:
      try{
        double tmp=((byte[])stack[z])[x+(y+sz-1)*nx]; //Outside in y
        for(int i=0;i<sz;i++){
          ((byte[])stack[z])[x0]=(byte)round(in[i]);
          x0+=nx;
        }
        return;
      }catch(ArrayIndexOutOfBoundsException ex){
        // Down a column only ny-y rows remain; with ny=6, y=4 and 5 values, in[0..1] are written.
        int n=ny-y;
        int x1=x+y*nx;
        for(int i=0;i<n;i++){
          ((byte[])stack[z])[x1]=(byte)round(in[i]);
          x1+=nx;
        }
        return;
      }
    case Z: {
      int z1=z;
      try{
        double tmp=((byte[])stack[z+sz-1])[x+y*nx]; //Outside in z
        for(int i=0;i<sz;i++){
          ((byte[])stack[z1++])[x0]=(byte)round(in[i]);
        }
        return;
      }catch(ArrayIndexOutOfBoundsException | NullPointerException ex){
        // n = nz-z slices remain, and z itself advances as the slice index while writing.
        int n=nz-z;
        for(int i=0;i<n;i++){
          ((byte[])stack[z++])[x0]=(byte)round(in[i]);
        }
        return;
      }
    }
    default:
      throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }


  /* ecriture d'un bloc 2D ; hors mode rapide le bloc est tronque au bord de l'image */
  public void put(int x,int y,double[][] in){
    // Only x and y are shifted by border; writes go to slice 0.
    x+=border;
    y+=border;
    int sx=in.length;
    int sy=in[0].length;
    if(fast){
      int j1=x+y*nx;
      for(int j=0;j<sy;j++){
        for(int i=0;i<sx;i++){
          ((byte[])stack[0])[i+j1]=(byte)round(in[i][j]);}
        j1+=nx; //next row
      }
      return;
    }

    /* Outside the image bounds     */
    try{
      // The start pixel must lie in slice 0, as for the 2D block read. A bad start throws through
      // MessageOutofBounds and writes nothing.
      if(x<0){double tmp2=((byte[])stack[-1])[0];}
      if(x>=nx){double tmp2=((byte[])stack[-1])[0];}
      double tmp=(((byte[])stack[0])[x+y*nx]);
    } catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,y,0,nx,ny,nz);return;}

    int j1=x+y*nx;
    try{
      if(x+sx>nx){double tmp2=((byte[])stack[-1])[0];} //Outside in x
      double tmp2=(((byte[])stack[0])[x+sx-1+(y+sy-1)*nx]); //Outside in y
      for(int j=0; j<sy;j++) {
        for(int i=0; i<sx;i++)
          ((byte[])stack[0])[i+j1]=(byte)round(in[i][j]);
        j1+=nx;//Next row
      }
      return;
    }
    catch(ArrayIndexOutOfBoundsException ex){ //partie commune entre in et l'image
      // Overhang to the right and below is cut: with nx=10 and ny=8, a 4x4 block at (8,6) keeps a
      // 2x2 part.
      if(x+sx>nx) sx=nx-x;
      if(y+sy>ny) sy=ny-y;
      int x0=x+y*nx;
      for(int i=0;i<sy;i++){
        for(int j=0;j<sx;j++){
          ((byte[])stack[0])[j+x0]=(byte)round(in[j][i]);//copie dans la coupe
        }
        x0+=nx;//next y
      }
      return;
    }
  }



  /* ecriture d'une ligne 2D selon la direction dir (0: x, 1: y), tronquee au bord de l'image */
  public void put(int x,int y,double[] in){
    x+=border;
    y+=border;
    switch(dir){
    case X: {
      int sx=in.length;
      if(!fast){
        try{
          // Only x < nx and the row are tested. A negative x is allowed and handled below by
          // dropping the leading part of in.
          if(x>=nx){double tmp2=((byte[])stack[-1])[0];}
          double tmp2=((byte[])stack[0])[y*nx];
        }
        catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,y,0,nx,ny,nz);return;}
      }
      int x0=y*nx+x;
      int end;
      // end counts the in values that fit before the row end, min(sx, nx-x); with nx=10, x=7 and
      // sx=5 it is 3.
      if(x<=nx-sx) end=sx; else end=nx-x;
      if(x>=0){
        for(int i=0;i<end;i++) ((byte[])stack[0])[x0++]=(byte)round(in[i]);
        return;
      }
      //debut de ligne hors de l'image
      int x1=y*nx;
      // For x < 0 the first -x values of in fall before column 0 and are dropped: with x=-3 and
      // sx=5, in[3] and in[4] go to columns 0 and 1. This clipping applies in fast mode too.
      for(int i=-x;i<end;i++) ((byte[])stack[0])[x1++]=(byte)round(in[i]);
      return;
    }
    case Y: {
      int sy=in.length;
      if(!fast){
        try{
          if(x>=nx){double tmp2=((byte[])stack[-1])[0];}
          double tmp2=((byte[])stack[0])[y*nx];
        }
        catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,y,0,nx,ny,nz);return;}
      }
      int y0=y*nx+x;
      int end;
      // Columns use end = min(sy, ny-y). With fast off, a negative y has already failed the row
      // test, so the leading-drop branch below is reached only in fast mode.
      if(y<=ny-sy) end=sy; else end=ny-y;
      if(y>=0){
        for(int i=0;i<end;i++){
          ((byte[])stack[0])[y0]=(byte)round(in[i]);
          y0+=nx;//next y
        }
        return;
      }
      //debut de colonne hors de l'image
      int y1=x;
      for(int i=-y;i<end;i++){
        ((byte[])stack[0])[y1]=(byte)round(in[i]);
        y1+=nx;
      }
      return;
    }
    default:
      throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }


  /* ecriture d'une ligne 1D, tronquee au bord de l'image */
  public void put(int x,double[] in){
    // Fast mode writes all of in from x with no clipping. Otherwise x must lie in 0..nx-1, and a
    // line running past nx is cut.
    x+=border;
    if(fast){
      int sx=in.length;
      for(int i=0;i<sx;i++) ((byte[])stack[0])[x+i]=(byte)round(in[i]);
      return;
    }
    try{
      if(x<0){double tmp2=((byte[])stack[-1])[0];}
      if(x>=nx){double tmp2=((byte[])stack[-1])[0];}
    }
    catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,0,0,nx,ny,nz);return;}
    int sx=in.length;
    try{
      if(x+sx>nx){double tmp2=((byte[])stack[-1])[0];} //Outside in x
      for(int i=0;i<sx;i++) ((byte[])stack[0])[x+i]=(byte)round(in[i]);
      return;
    }
    catch(ArrayIndexOutOfBoundsException ex){
      // With nx=10, x=8 and 4 values, only in[0..1] are written.
      int n=nx-x;
      for(int i=0;i<n;i++) ((byte[])stack[0])[x++]=(byte)round(in[i]);
      return;
    }
  }


  /**
      Lit le voisinage centre en pc.
      @param  out Tableau de sortie correctement formatte (double[],[][], [][][]).
  */
  public void getNeighborhood(Coordinate pc, Object out){
    // The dispatch matches get(Coordinate, Object), but each call centres the window on pc instead
    // of starting it there.
    switch(dimension){
    case 1:
      if( out instanceof double[] ) getNeighborhood( pc.x,(double[])out);
      else if(out instanceof double[][] )  getNeighborhood( pc.x, 0,(double[][])out);
      else if (out instanceof double[][][] ) getNeighborhood( pc.x, 0, 0, (double[][][])out);
      break;
    case 2:
      if( out instanceof double[] ) getNeighborhood( pc.x,pc.y,(double[])out);
      else if(out instanceof double[][] ){
        getNeighborhood( pc.x,pc.y,(double[][])out);
      }else if (out instanceof double[][][] ){
        getNeighborhood( pc.x,pc.y, pc.z, (double[][][])out);
      }
      break;
    case 3:
      if( out instanceof double[] ) getNeighborhood( pc.x,pc.y, pc.z,(double[])out); //strip
      else if(out instanceof double[][] ){ getNeighborhood( pc.x,pc.y,pc.z, (double[][])out); //2D
      }else if (out instanceof double[][][] ){ getNeighborhood( pc.x,pc.y,pc.z,(double[][][])out);//3D
      }
      break;
    }
    return;
  }



  /* voisinage 3D centre en (x,y,z) */
  public void getNeighborhood(int x,int y, int z, double[][][] out){
    x+=border;y+=border;z+=border;

    int sx=out.length;
    int sy=out[0].length;
    int sz=out[0][0].length;

    // The window's corner is the centre minus (size-1)/2 on each axis: size 3 gives offsets -1..1,
    // and an even size 4 gives -1..2.
    int cix=(sx-1)/2;
    int ciy=(sy-1)/2;
    int ciz=(sz-1)/2;
    int cx=x-cix;
    int cy=y-ciy;
    int cz=z-ciz;

    //Acces rapide: travail directement sur le primitive array de reference
    if(fast){
      int z2=cz;
      int x1=cx+cy*nx;
      int skip=nx-sx;
      for(int k=0;k<sz;k++){ //coupes
        int x2=x1;
        for(int j=0;j<sy;j++){
          for(int i=0;i<sx;i++){
            out[i][j][k]=(((byte[])stack[z2])[x2++]&0xff);
          }
          x2+=skip; //saut de ligne
        }
        z2++; //next slice
      }
      return;
    }
    // Acces non rapide : controle sur les coordonees d'acces en x y z
    try{
      if(x<0){double a=(((byte[])stack[-1])[0]);}
      if(x>=nx){double a=(((byte[])stack[-1])[0]);}
      double a=(((byte[])stack[z])[x+y*nx]);
    }
    catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,y,z,nx,ny,nz); return;}
    catch(NullPointerException ex2){ MessageOutofBounds(x,y,z,nx,ny,nz); return;}

    // x must satisfy cix <= x <= nx-sx+cix so that the window stays in its row; nx=10 with sx=3
    // allows x from 1 to 8. The far-corner read then checks y and z. A window crossing the top or
    // front edge fails in the copy loop, and every such case ends in ArrayStoreException.
    try{
      if(x<cix){double a=(((byte[])stack[-1])[0]);} //Outside in x
      if(x>nx-sx+cix){double a=(((byte[])stack[-1])[0]);} //Outside in x
      double a=(((byte[])stack[cz+sz-1])[cx+sx-1+(cy+sy-1)*nx]); //Outside in y and z

      int z2=cz;
      int x1=cx+cy*nx;
      int skip=nx-sx;
      for(int k=0;k<sz;k++){ //coupes
        int x2=x1;
        for(int j=0;j<sy;j++){
          for(int i=0;i<sx;i++){
            out[i][j][k]=(((byte[])stack[z2])[x2++]&0xff);
          }
          x2+=skip; //saut de ligne
        }
        z2++; //next slice
      }
    }catch(ArrayIndexOutOfBoundsException ex){throw new ArrayStoreException(ex+(" Out of the image"));}
    catch(NullPointerException ex2){throw new ArrayStoreException(ex2+(" Out of the image"));}
  }



  /* voisinage plan selon la direction dir (3: XY, 4: ZY, 5: XZ) */
  public void getNeighborhood(int x,int y, int z, double[][] out){
    Data extract=null;

    // The structure matches the plane read: fast paths index around the centre directly, and the
    // others copy the plane into a 2D image and call its checked 2D neighborhood.
    switch(dir){
    case XY: {
      if(fast){
        x+=border;
        y+=border;
        z+=border;
        int sx=out.length;
        int sy=out[0].length;
        int cx=(sx-1)/2;
        int cy=(sy-1)/2;
        // x1 starts at the window's top-left, cy rows above and cx columns left of the centre.
        int x1=(y-cy)*nx+x-cx;
        int skip=nx-sx; //row end
        for(int j=0;j<sy;j++){
          for(int i=0;i<sx;i++) out[i][j]=(((byte[])stack[z])[x1++]&0xff);
          x1+=skip;
        }
        return;
      }
      extract=new ByteDataExtended(nx,ny);
      Object[] extPix=extract.getReferencePixels();
      int zb=z+border;
      try{
        int q=nx*ny;
        for(int i=0;i<q;i++){((byte[])extPix[0])[i]=(((byte[])stack[zb])[i]);}
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      catch(NullPointerException ex2){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      extract.getNeighborhood(x+border,y+border,out);
      return;
    }

    case ZY: {
      if(fast){
        x+=border;
        y+=border;
        z+=border;
        int sx=out.length;
        int sy=out[0].length;
        int cy=(sy-1)/2;
        int x0=(y-cy)*nx+x;
        for(int j=0;j<sy;j++){
          // For ZY the window's first axis is z, so each row starts (sx-1)/2 slices before z.
          int z2=z-(sx-1)/2;
          for(int i=0;i<sx;i++){
            out[i][j]=(((byte[])stack[z2])[x0]&0xff);
            z2++;
          }
          x0+=nx;
        }
        return;
      }
      // The ZY copy is nz by ny with z as its x axis, so the centre passed on is (z+border,
      // y+border).
      extract=new ByteDataExtended(nz,ny);
      Object[] extPix=extract.getReferencePixels();
      int xb=x+border;
      try{
        int x0=xb;
        int q=0;
        for(int i=0;i<ny;i++){
          for(int j=0;j<nz;j++){((byte[])extPix[0])[q++]=(((byte[])stack[j])[x0]);}
          x0+=nx;
        }
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(xb,0,0,nx,ny,nz);return;}
      extract.getNeighborhood(z+border,y+border,out);
      return;
    }

    case XZ: {
      if(fast){
        x+=border;
        y+=border;
        z+=border;
        int sx=out.length;
        int sy=out[0].length;
        int cx=(sx-1)/2;
        int cy=(sy-1)/2;
        // XZ windows start cy slices before z and cx columns left of x, all on row y.
        int z2=z-cy;
        int x0=y*nx+x-cx;
        for(int j=0;j<sy;j++){
          for(int i=0;i<sx;i++){
            out[i][j]=(((byte[])stack[z2])[x0+i]&0xff);
          }
          z2++;
        }
        return;
      }
      extract=new ByteDataExtended(nx,nz);
      Object[] extPix=extract.getReferencePixels();
      int yb=y+border;
      try{
        int y0=yb*nx;
        int q=0;
        for(int k=0;k<nz;k++){
          for(int i=0;i<nx;i++){((byte[])extPix[0])[q++]=(((byte[])stack[k])[i+y0]);}
        }
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(0,yb,0,nx,ny,nz);return;}
      extract.getNeighborhood(x+border,z+border,out);
      return;
    }

    default:
      throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }

  /* voisinage ligne selon la direction dir (0: x, 1: y, 2: z) */
  public void getNeighborhood(int x,int y, int z, double[] out){
    Data extract=null;
    // Line windows work like line reads, but start (length-1)/2 before the centre along dir.
    switch(dir){
    case X: {
      if(fast){
        x+=border; y+=border; z+=border;
        int sx=out.length;
        int cx=(out.length-1)/2; //largeur du box
        // For example, out of length 5 centred at x=4 reads columns 2..6 of row y.
        int x1=y*nx+x-cx;
        for(int i=0; i<sx;i++) out[i]=(((byte[])stack[z])[x1++]&0xff);
        return;
      }
      // Checked lines go through a border-free copy of the slice, whose checked line neighborhood
      // applies the range tests.
      extract=new ByteDataExtended(nx,ny);
      byte[] extPix=(byte[])extract.getReferencePixels()[0];
      int zb=z+border;
      try{
        int q=0;
        int n=nx*ny;
        for(int i=0;i<n;i++){extPix[q]=((byte[])stack[zb])[q];q++;}
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      catch(NullPointerException ex2){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      extract.setDirection(X);
      extract.getNeighborhood(x+border,y+border,out);
      return;
    }

    case Y: {
      if(fast){
        x+=border;
        y+=border;
        z+=border;
        int sy=out.length;
        int x1=(y-(sy-1)/2)*nx+x;
        for(int i=0; i<sy;i++) {
          out[i]=(((byte[])stack[z])[x1]&0xff);
          x1+=nx;
        }
        return;
      }
      extract=new ByteDataExtended(nx,ny);
      byte[] extPix=(byte[])extract.getReferencePixels()[0];
      int zb=z+border;
      try{
        int q=0;
        int n=nx*ny;
        for(int i=0;i<n;i++){extPix[q]=((byte[])stack[zb])[q];q++;}
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      catch(NullPointerException ex2){MessageOutofBounds(0,0,zb,nx,ny,nz);return;}
      extract.setDirection(Y);
      extract.getNeighborhood(x+border,y+border,out);
      return;
    }

    case Z: {
      if(fast){
        x+=border;
        y+=border;
        z+=border;
        int sz=out.length;
        // Along z the window begins (sz-1)/2 slices before z, at fixed (x,y).
        int z2=z-(sz-1)/2;
        int x0=y*nx+x;
        for(int i=0; i<sz;i++) {out[i]=(((byte[])stack[z2++])[x0]&0xff);}
        return;
      }
      extract=new ByteDataExtended(nz,ny);
      byte[] extPix=(byte[])extract.getReferencePixels()[0];
      int xb=x+border;
      try{
        int q=0;
        int x0=xb;
        for(int j=0; j<ny;j++){
          for(int i=0; i<nz;i++) extPix[q++]=(((byte[])stack[i])[x0]);
          x0+=nx;
        }
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(xb,0,0,nx,ny,nz);return;}
      catch(NullPointerException ex2){MessageOutofBounds(xb,0,0,nx,ny,nz);return;}
      extract.setDirection(X);
      extract.getNeighborhood(z+border,y+border,out);
      return;
    }

    default:
      throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }



  /* voisinage 2D centre en (x,y) */
  public void getNeighborhood(int x,int y, double[][] out){
    x+=border;
    y+=border;
    int sx=out.length;
    int sy=out[0].length;
    // For example, a 3x5 window gives cx=1 and cy=2, so its corner is (x-1, y-2).
    int cx=(sx-1)/2;
    int cy=(sy-1)/2;
    int x2=x-cx;
    int y2=y-cy;

    //Acces rapide: travail directement sur le primitive array de reference
    if(fast){
      int x1=y2*nx+x2;
      int skip=nx-sx;
      for(int j=0;j<sy;j++){
        for(int i=0;i<sx;i++){
          out[i][j]=(((byte[])stack[0])[x1++]&0xff);
        }
        x1+=skip;
      }
      return;
    }
    try{
      if(x<0){double tmp=((byte[])stack[-1])[0];}
      if(x>=nx){double tmp=((byte[])stack[-1])[0];}
      double tmp=((byte[])stack[0])[(x+y*nx)];
    }
    catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,y,0,nx,ny,nz);return;}
    // The unchecked path requires cx <= x <= nx-sx+cx in stored coordinates. With sx=5 and nx=10
    // that means x from 2 to 7.
    try{
      if(x<cx){double tmp=((byte[])stack[-1])[0];} //Outside in x
      if(x>nx-sx+cx){double tmp=((byte[])stack[-1])[0];} //Outside in x
      // The window's last pixel must lie in slice 0, which checks the bottom edge. A window
      // starting above row 0 fails in the loop and is also reported as ArrayStoreException.
      double tmp=((byte[])stack[0])[(x2+sx-1+(y2+sy-1)*nx)]; //Outside in y
      int x1=y2*nx+x2;
      int skip=nx-sx;
      for(int j=0;j<sy;j++){
        for(int i=0;i<sx; i++){
          out[i][j]=(((byte[])stack[0])[x1++]&0xff);
        }
        x1+=skip;
      }
      return;
    }catch(ArrayIndexOutOfBoundsException ex){throw new ArrayStoreException(ex+" Out of the image");}

  }


  /* voisinage ligne 2D selon la direction dir (0: x, 1: y) */
  public void getNeighborhood(int x,int y, double[] out){
    x+=border;
    y+=border;
    switch(dir){
    case X: {
      int sx=out.length;
      int cx=(sx-1)/2;
      int x2=x-cx;
      if(fast){
        int x1=y*nx+x2;
        for(int i=0; i<sx;i++){
          out[i]=(((byte[])stack[0])[x1++]&0xff);
        }
        return;
      }
      //Controle sur les coordonnees X Y
      try{
        // Only x < nx and the row are tested first; an x below cx fails in the next stage.
        if(x>=nx){double a=((byte[])stack[-1])[0];}
        double tmp2=((byte[])stack[0])[(y*nx)];
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,y,0,nx,ny,nz); return;}

      try{
        //Controle debordement x
        if(x<cx){double a=((byte[])stack[-1])[0];} //Outside in x
        // For example, nx=10 with a window 5 long accepts x from 2 to 7.
        if(x>nx-sx+cx){double a=((byte[])stack[-1])[0];} //Outside in x
        int x1=y*nx+x2; //Begining of row
        for(int i=0; i<sx;i++)	out[i]=(((byte[])stack[0])[x1++]&0xff);
        return;
      }
      catch(ArrayIndexOutOfBoundsException ex){throw new ArrayStoreException(ex+" Out of the image");}
    }

    case Y: {
      int sy=out.length;
      int cy=(sy-1)/2;
      int y2=y-cy;
      if(fast){
        int j=y2*nx+x;
        for(int i=0; i<sy;i++){
          out[i]=(((byte[])stack[0])[j]&0xff);
          j+=nx;
        }
        return;
      }
      //Controle sur la coordonnee x
      try{
        if(x<0){double a=((byte[])stack[-1])[0];}
        if(x>=nx){double a2=((byte[])stack[-1])[0];}
      }
      catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,0,0,nx,ny,nz);return;}
      try{
        // This checks that the window's last row, y2+sy-1, is below ny. A window starting above
        // row 0 fails in the loop.
        double a=((byte[])stack[0])[(x+(y2+sy-1)*nx)]; //Outside in y
        int x1=y2*nx+x;
        for(int i=0; i<sy;i++){
          out[i]=(((byte[])stack[0])[x1]&0xff);
          x1+=nx;
        }
        return;
      }
      catch(ArrayIndexOutOfBoundsException ex){throw new ArrayStoreException(ex+" Out of the image");}
    }

    default:
      throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }


  /* voisinage 1D centre en x */
  public void getNeighborhood(int x,double[] out){
    x+=border;
    int sx=out.length;
    int cx=(sx-1)/2;
    int x2=x-cx;
    if(fast){
      int j=x2;
      for(int i=0; i<sx;i++) out[i]=(((byte[])stack[0])[j++]&0xff);
      return;
    }
    try{
      if(x<0){double a=((byte[])stack[-1])[0];}
      if(x>=nx){double a=((byte[])stack[-1])[0];}
    }
    catch(ArrayIndexOutOfBoundsException ex){MessageOutofBounds(x,0,0,nx,ny,nz);return;}
    // The centre needs cx <= x <= nx-sx+cx; nx=8 with a window 3 long accepts 1..6.
    try{
      if(x<cx){double a=((byte[])stack[-1])[0];} //Outside in x
      if(x>nx-sx+cx){double a=((byte[])stack[-1])[0];} //Outside in x
      int j=x2;
      for(int i=0; i<sx;i++) out[i]=(((byte[])stack[0])[j++]&0xff);
      return;
    }
    catch(ArrayIndexOutOfBoundsException ex){throw new ArrayStoreException(ex+" Out of the image");}
  }

  /**
     Lit les pixels de 'this' dans l'image 'in' (non etendue).
     @param  pc Coordonnees du premier pixel lu.
     @param  in Image de sortie.
  */

  public void get(Coordinate pc, Data in){

    // in must not be extended, and its dimension picks the kind of read. A 1D in on a 2D or 3D
    // image receives a line along dir, a 2D in on a 3D image receives a plane along dir, and a 3D
    // in always receives a 3D block.
    if(in.isExtended())throw new IndexOutOfBoundsException("Extended image");
    // The current dir is passed on, so the helper that stores its dir argument leaves this.dir
    // unchanged.
    int dir=this.dir;

    switch(in.getDimension()){
    case 1:
      switch(dimension){
      case 1:
        get( pc.x,in);
        break;
      case 2:
        get( pc.x,pc.y, in,dir);
        break;
      case 3:
        get( pc.x, pc.y, pc.z, in,dir);
        break;
      default:
        break;
      }
      break;

    case 2:
      switch(dimension){
      case 1:
        get( pc.x, 0, in);
        break;
      case 2:
        get( pc.x, pc.y,in);
        break;
      case 3:
        get( pc.x, pc.y, pc.z, in,dir);
        break;
      }
      break;
    case 3:
      get( pc.x, pc.y, pc.z, in);
      break;

    default:
      break;
    }
    return;
  }

  /**
     Ecrit les pixels de l'image 'in' (non etendue) dans 'this'.
     @param  pc Coordonnees du premier pixel ecrit.
     @param  in Image d'entree.
  */
  public void put(Coordinate pc, Data in){

    // Writes mirror the get dispatch; a 3D in is always written with the 3D block put, whatever
    // this image's dimension.
    if(in.isExtended())throw new IndexOutOfBoundsException("Extended image");
    int dir=this.dir;

    switch(in.getDimension()){
    case 1:
      switch(dimension){
        case 1:
          put( pc.x,in);
          break;
        case 2:
          put( pc.x,pc.y, in,dir);
          break;
        case 3:
          put( pc.x,pc.y, pc.z, in,dir);
          break;
        default:
          break;
      }
      break;
    case 2:
      switch(dimension){
        case 1: put( pc.x, 0, in); break;
        case 2:
          put(pc.x,pc.y, in);
          break;
        case 3:
          put( pc.x, pc.y, pc.z, in,dir);
          break;
      }
      break;
    case 3:
      switch(dimension){
        case 1:
          put( pc.x, pc.y, pc.z, in);
          break;
        case 2:
          put( pc.x, pc.y, pc.z, in);
          break;
        case 3:
          put( pc.x, pc.y, pc.z, in);
          break;
      }
      break;
    default:
      break;
    }
    return;
  }

  /**
     Lit les pixels de 'this' dans l'image 1D 'in'.
  */
  public void get(int x, Data in){
    if(!(in.isExtended()) && in.getDimension()==1 ){

      int sx=in.getXSize();
      // A 1D in is filled by the 1D line read at x, sized from in.
      double[]  res=new double[sx];
      get(x,res);
      in.put(0, res);
      return;

    }else{
      throw new IndexOutOfBoundsException("Extended image");
    }
  }

  /**
     Lit les pixels de 'this' dans l'image 2D 'in'.
  */
  public void get(int x,int y, Data in){
    if(!(in.isExtended()) && in.getDimension()==2){

      // The block size is taken from in, read from (x,y), and written into in at its origin. in
      // must be non-extended and 2D, or IndexOutOfBoundsException is thrown.
      int sx=in.getXSize();
      int sy=in.getYSize();
      double[][]  res=new double[sx][sy];
      get(x, y, res);
      in.put(0, 0 , res);
      return;

    }else{
      throw new IndexOutOfBoundsException("Extended image");
    }
  }

  /**
     Lit une ligne de 'this' dans l'image 1D 'in' selon la direction courante.
  */
  public void get(int x,int y, Data in, int direction){
    if(!(in.isExtended()) && in.getDimension()==1 ){

      // Reads a line of in's width from (x,y) along this.dir and writes it into in from position
      // 0.
      int sx=in.getXSize();
      double[]  res=new double[sx];
      get(x,y,res);
      in.put(0, res );
      return;

    }else{
      throw new IndexOutOfBoundsException("Extended image");
    }
  }

  /**
     Lit les pixels de 'this' dans l'image 3D 'in'.
  */
  public void get(int x, int y, int z, Data in){
    if(!(in.isExtended()) && in.getDimension()==3 ){
      int sx=in.getXSize();
      int sy=in.getYSize();
      int sz=in.getZSize();

      // A block of in's full size is read from (x,y,z) and copied into in at its origin.
      double[][][]  res=new double[sx][sy][sz];

      get(x,y,z,res);
      in.put(0, 0 , 0, res);
      return;
    }else{
      throw new IndexOutOfBoundsException("Extended image");
    }
  }
  /**
     Lit une ligne ou un plan de 'this' dans l'image 'in' (1D ou 2D) selon la direction dir.
  */
  public void get(int x, int y, int z, Data in, int dir){
    // Only non-extended 1D or 2D targets are accepted; a 3D in throws.
    if(!(in.isExtended()) && in.getDimension()!=3 ){

      int sx=in.getXSize();
      int sy=in.getYSize();
      if(in.getDimension()==1){
        double[]  res=new double[sx];
        // this.dir is overwritten and keeps the given value after the call, which changes later
        // line and plane reads and writes.
        this.dir=dir;
        get(x,y,z,res);
        in.put(0,res);
      }else if(in.getDimension()==2){
        double[][]  res=new double[sx][sy];
        this.dir=dir;
        get(x,y,z,res);
        in.put(0, 0 , res);
      }
      return;

    }else{
      throw new IndexOutOfBoundsException("Extended image");
    }
  }

  /**
     Ecriture des pixels de l'image 2D 'in' dans 'this'.
  */
  public void put(int x,int y, Data in){
    if( in.getDimension()==2 && ! in.isExtended()){

      int sx= in.getWidth();
      int sy= in.getHeight();

      // in is read whole into a [width][height] array and written from (x,y) with the clipping of
      // the 2D block put.
      double[][]  res=new double[sx][sy];
      in.get(0, 0 , res);
      put(x,y,res);
      return;
    }else{
      throw new IndexOutOfBoundsException("bad dimension");
    }
  }

  /**
     Ecriture des pixels de l'image 'in' (plan si dir==XY, sinon ligne selon dir) dans 'this'.
  */
  public void put(int x,int y,Data in, int dir){
    if(in.isExtended())throw new IndexOutOfBoundsException("Extended input");

    // A 2D in is written as a block only when dir is XY. A 1D in is written as a line along dir,
    // which is also stored in this.dir. Any other combination throws.
    if(in.getDimension()==2&&dir==XY){
      int sx= in.getWidth();
      int sy= in.getHeight();
      double[][]  res=new double[sx][sy];
      in.get(0, 0 , res);
      put(x,y,res);
    }else if(in.getDimension()==1){
      double[]  res=new double[in.getWidth()];
      this.dir=dir;
      in.get(0,res);
      put(x,y,res);
    }else{
      throw new IndexOutOfBoundsException("Bad dimension");
    }
    return;
  }



  /**
     Ecriture des pixels de l'image 'in' dans 'this' comme un bloc 3D.
  */
  public void put(int x, int y, int z, Data in){
    if( !(in.isExtended())){
      int sx= in.getWidth();
      int sy= in.getHeight();
      int sz= in.getZSize();
      // in is read as a 3D block whatever its own dimension, then written from (x,y,z).
      double[][][] res=new double[sx][sy][sz];
      in.get(0, 0 ,0, res);
      put(x,y,z,res);
    }else{
      throw new IndexOutOfBoundsException("bad dimension");
    }
  }



  /**
     Ecriture des pixels de l'image 'in' dans 'this' selon la direction dir.
  */
  public void put(int x,int y,int z,Data in,int dir){
    if(!(in.isExtended())){

      // A 3D in needs dir XYZ, and a 3D in with any other dir writes nothing. A 2D or 1D in stores
      // dir before the plane or line write.
      if( in.getDimension()==3&&dir==XYZ){
        int sx= in.getWidth();
        int sy= in.getHeight();
        int sz= in.getZSize();
        double[][][] res=new double[sx][sy][sz];
        in.get(0, 0 ,0, res);
        put(x,y,z,res);
      }else if(in.getDimension()==2){
        int sx= in.getWidth();
        int sy= in.getHeight();
        double[][]  res=new double[sx][sy];
        this.dir=dir;
        in.get(0, 0,res);
        put(x,y, z,res);
      }else if(in.getDimension()==1){
        int sx= in.getWidth();
        double[]  res=new double[sx];
        this.dir=dir;
        in.get(0,res);
        put(x, y, z, res);
      }

    }else{
      throw new IndexOutOfBoundsException("bad dimension");
    }
  }

  public void put(int x, Data in){
    if( in.getDimension()==1 &&!(in.isExtended())){
      // Only a non-extended 1D in is accepted, and it is written from x with the clipping of the
      // 1D line put.
      int sx= in.getWidth();
      double[]  res=new double[sx];
      in.get(0,res);
      put(x,res);
    }else{
      throw new IndexOutOfBoundsException("bad dimension");
    }
  }

  /**
   * The border cannot be grown here; all three overloads throw.
   */
  public Data extendBorder(int borderWidth){
    throw new IndexOutOfBoundsException("operation denied");
  }

  public Data extendBorder(int borderWidthX ,int borderWidthY){
    throw new IndexOutOfBoundsException("operation denied");
  }
  public Data extendBorder(int borderWidthX, int borderWidthY, int borderWidthZ){
    throw new IndexOutOfBoundsException("operation denied");
  }

  /* Update the extended parts of a data with the value of the inner data*/
  public void updateBorder(){
    // The inner part is copied into a border-free DoubleData. tmp gets the boundary rule and
    // border width, and a neighborhood as large as the whole stored extent is read around tmp's
    // centre, reaching border pixels past each inner edge. Writing that window at -border puts its
    // first value at storage index 0.
    if(dimension==1){
      int width = nx -2*border;
      Data tmp = new DoubleData(width,1);
      double[] tt  = new double[width];
      this.get(0,tt);
      tmp.put(0,tt);

      double[] out  = new double[nx]; //pour avoir tout
      tmp.setBoundaryCondition(boundaryCondition,border);
      // For example, nx=14 and border=2 give width 10 and centre (10-1)/2 = 4; a window 14 long
      // has half-width 6, so it spans -2..11, the inner 0..9 plus two on each side.
      tmp.getNeighborhood((width-1)/2,out);
      this.put(-border,out); //pour ecrire doit etre translate
      return;
    }else if(dimension==2){
      int width = nx -2*border;
      int height = ny -2*border;
      Data tmp = new DoubleData(width,height);

      double[][] tt  = new double[width][height];
      this.get(0,0,tt);
      tmp.put(0,0,tt);

      double[][] out  = new double[nx][ny]; //pour avoir tout

      tmp.setBoundaryCondition(boundaryCondition,border);
      // Each axis follows the same layout. With an odd size, nx=15 and border=2 give width 11,
      // centre 5 and half-width 7, so the window spans -2..12.
      tmp.getNeighborhood((width-1)/2,(height-1)/2,out);

      this.put(-border,-border,out); //pour ecrire doit etre translate
      return;

    }else if(dimension==3){
      int width = nx - 2*border;
      int height = ny - 2*border;
      int depth = nz - 2*border;
      Data tmp = new DoubleData(width,height,depth);

      double[][][] tt  = new double[width][height][depth];
      this.get(0,0,0,tt);
      tmp.put(0,0,0,tt);

      double[][][] out  = new double[nx][ny][nz]; //pour avoir tout
      // tmp's boundary setting is made before the read, since the read extends past tmp's edges on
      // all six faces.
      tmp.setBoundaryCondition(boundaryCondition,border);
      tmp.getNeighborhood((width-1)/2,(height-1)/2,(depth-1)/2,out);
      this.put(-border,-border,-border,out); //pour ecrire doit etre translate
      return;
    }
  }


  public Data removeBorder(){
    // Returns a new ByteData holding only the inner pixels; get(0,...) starts at storage index
    // border on each axis. The pixels are copied, and a dimension other than 1, 2 or 3 throws.
    if(dimension==1){
      int width = nx -2*border;
      Data tmp = new ByteData(width,1);
      double[] tt  = new double[width];
      this.get(0,tt);
      tmp.put(0,tt);

      return tmp;
    }else if(dimension==2){
      int width = nx -2*border;
      int height = ny -2*border;

      Data tmp = new ByteData(width,height);
      double[][] tt  = new double[width][height];
      this.get(0,0,tt);
      tmp.put(0,0,tt);
      return tmp;

    }else if(dimension==3){
      int width = nx - 2*border;
      int height = ny - 2*border;
      int depth = nz - 2*border;

      Data tmp = new ByteData(width,height,depth);
      double[][][] tt  = new double[width][height][depth];
      this.get(0,0,0,tt);
      tmp.put(0,0,0,tt);

      return tmp;
    }else{
      throw new IndexOutOfBoundsException("bad dimension");
    }
  }


  /**
   * Returns the live slice arrays; writes into them change this image and, for the sharing
   * constructors, the source image as well.
   */
  public Object[] getReferencePixels( ) {
    return stack;
  }
  /**
   * n counts from 1, as in ImageStack.getProcessor.
   */
  public ImageProcessor getImageProcessor(int n ) {
    return istack.getProcessor(n);
  }
  public ImageStack getImageStack ( ) {
    return istack;
  }
  /**
   * Reports true, which makes the Data overloads of get and put reject another ByteDataExtended as
   * operand, while the Data arithmetic methods require it.
   */
  public boolean isExtended (){ return true;}

  public int getType(){return BYTE;}

  public int getWidth() {
    return nx;
  }
  public int getHeight() {
    return ny;
  }
  public int getXSize() {
    return nx;
  }
  public int getYSize() {
    return ny;
  }
  public int getZSize() {
    return nz;
  }
  /**
   * size counts stored pixels, border included: nx*ny*nz.
   */
  public int getTotalSize() {
    return size;
  }
  /**
   * The array length equals the dimension; when the dimension is not 1, 2 or 3 the result is null.
   */
  public int[] getSize() {
    int[] tab=null;
    if(dimension == 1){
      tab = new int[1];
      tab[0] = nx;
    }else if(dimension == 2){
      tab = new int[2];
      tab[0] = nx;
      tab[1] = ny;
    }else if(dimension == 3){
      tab = new int[3];
      tab[0] = nx;
      tab[1] = ny;
      tab[2] = nz;
    }
    return tab;
  }

  public int getDimension(){
    return dimension;
  }

  /**
   * Fills every stored pixel, border included. value is rounded half up and cut to a byte, so 256
   * fills with 0.
   */
  public void setConstant(double value){
    for(int k=0;k<nz;k++){
      for(int j=0;j<ny;j++){
        for(int i=0;i<nx;i++){
          ((byte[]) stack[k])[i+nx*j]=(byte)round(value);
        }
      }
    }
  }



  /**
     Positionne la largeur du bord.
  */
  public void setBoundaryCondition(int width){
    // Only the border width changes; the boundary rule stays. The stored sizes are unchanged, so
    // the border is taken out of nx, ny and nz.
    border=width;
  }


  public void setBoundaryCondition(int type,int width){
    boundaryCondition=type;
    border=width;
  }

  /**
   * Must be set before line or plane reads and writes, and it persists until changed.
   */
  public void setDirection(int dir){this.dir=dir;}

  public int getDirection(){return this.dir;}


  public void normalizeContrast() {
    double min=0;
    double max=255;
    // The minimum and maximum are taken over this image, border included, and each pixel is then
    // mapped linearly and rounded.
    double min1 = Statistic.getMinimum(this);
    double max1 = Statistic.getMaximum(this);
    double scale;
    // This maps [min1,max1] onto [0,255]. With min1=50 and max1=150 the scale is 2.55, and 100
    // becomes 127.5, stored as 128. A flat image keeps scale 1 and becomes 127.5 too.
    if(min1 - max1 == 0){
      scale = 1;
      min1 = min1-(max-min)/2;
    }else{
      scale=(max-min)/(max1-min1);
    }
    double newval = 0;
    for(int k=0;k<nz;k++){
      for(int j=0;j<ny;j++){
        for(int i=0;i<nx;i++){
          newval = scale*((((byte[])stack[k])[i+nx*j]&0xff)-min1)+min;
          ((byte[]) stack[k])[i+nx*j]=(byte)round(newval);
        }
      }
    }
  }

  public ImagePlus show(String title){
    // The display range of slice 1 is reset before an ImagePlus is built on this object's own
    // stack, so the window shows these pixels.
    istack.getProcessor(1).resetMinAndMax();
    ImagePlus imp=new ImagePlus (title,this.getImageStack());
    imp.show();
    return imp;
  }


  public ImagePlus show(String title,Point p){
    istack.getProcessor(1).resetMinAndMax();
    ImagePlus imp=new ImagePlus (title,this.getImageStack());
    // The location is set before showing so that the new window opens at p, and it is applied
    // again once the window exists.
    ij.gui.ImageWindow.setNextLocation(p);
    imp.show();
    ((Component)imp.getWindow()).setLocation(p.x,p.y);
    return imp;
  }



  public void updateDisplay(ImagePlus imp){
    // Redraws imp after its pixels were changed through this object.
    imp.updateAndDraw();
  }


  public void disableFast(){fast=false;}

  /**
   * Once enabled, later reads and writes index the arrays with no tests: a position off the image
   * reaches a neighbouring row or slice, or throws a plain array exception.
   */
  public void enableFast(){fast=true;}



  /**
   * Rounds toward minus infinity without Math.floor. For x=-2.3, fx=-3 and (int)0.7=0 give -3; for
   * x=-2.0, fx=-3 and (int)1.0=1 give -2.
   */
  private static int floor(double x) {
    if (x>=0.0)
      return (int)x;
    else {
      int fx = (int)x-1;
      return (int)(x-fx)+fx;
    }
  }
  /**
   * For example, ceil(2.1) = -floor(-2.1) = -(-3) = 3.
   */
  private static int ceil(double x) {
    return -floor(-x);
  }
  /**
   * Rounds half up: 2.5 gives 3 and -2.5 gives -2. The put methods and setConstant pass their
   * values through it before the byte cast.
   */
  private static int round(double x) {
    return floor(x+0.5);
  }
  public void add(double value) {
    // value is rounded and cast to a byte, then added to every stored byte with wrap-around:
    // adding 10 to a pixel of 250 gives 260, stored as 4.
    byte v = (byte)Math.round(value);
    double largeur=nx*ny;
    for(int k=0;k<nz;k++){
      for(int i=0;i<largeur;i++){
        ((byte[]) stack[k])[i]+=v;
      }
    }
  }
  public void subtract(double value) {
    // Subtraction wraps the same way: 5 minus 10 stores 251.
    byte v = (byte)Math.round(value);
    double largeur=nx*ny;
    for(int k=0;k<nz;k++){
      for(int i=0;i<largeur;i++){
        ((byte[]) stack[k])[i]-=v;
      }
    }
  }
  public void multiply(double value) {
    // Only the low byte of each product is kept: 20 times 20 is 400, stored as 144.
    byte v = (byte)Math.round(value);
    double largeur=nx*ny;
    for(int k=0;k<nz;k++){
      for(int i=0;i<largeur;i++){
        ((byte[]) stack[k])[i]*=v;
      }
    }
  }
  public void divide(double value) {
    // Uses unsigned integer division with truncation: 200/3 stores 66. A value that rounds to a
    // multiple of 256, such as 0, makes v & 0xff zero, and the division throws
    // ArithmeticException.
    byte v = (byte)Math.round(value);
    double largeur=nx*ny;
    for(int k=0;k<nz;k++){
      for(int i=0;i<largeur;i++){
        ((byte[]) stack[k])[i]=(byte)((((byte[]) stack[k])[i] & 0xff)/(v & 0xff));
      }
    }
  }
  public void pow(double value) {
    // Each unsigned value is raised to the power and rounded: 16 to the power 0.5 stores 4, and 20
    // squared, 400, stores 144.
    double largeur=nx*ny;
    for(int k=0;k<nz;k++){
      for(int i=0;i<largeur;i++){
        ((byte[]) stack[k])[i]=(byte)round(Math.pow((((byte[])stack[k])[i] & 0xff),value));
      }
    }
  }
  public void sqrt() {
    // For example, sqrt(200) = 14.14 is stored as 14.
    double largeur=nx*ny;
    for(int k=0;k<nz;k++){
      for(int i=0;i<largeur;i++){
        ((byte[]) stack[k])[i]=(byte)round(Math.sqrt((((byte[])stack[k])[i] & 0xff)));
      }
    }
  }
  public void abs() {
    double largeur=nx*ny;
    for(int k=0;k<nz;k++){
      for(int i=0;i<largeur;i++){
        ((byte[]) stack[k])[i]=(byte)round(Math.abs((((byte[])stack[k])[i] & 0xff)));
      }
    }
  }
  public void add(Data d) {
    int typed = d.getType();
    int dimd = d.getDimension();
    // A non-extended operand, a non-byte type or a different dimension makes the call return with
    // no change. A matching dimension with a different size throws ArrayStoreException. Pixels are
    // added byte by byte with wrap-around, border included.
    if(!(d.isExtended()) || typed != BYTE || dimd != dimension )return ;
    if(d.getWidth()!= nx) throw new ArrayStoreException("Unexpected operand image size");
    if(d.getHeight()!= ny) throw new ArrayStoreException("Unexpected operand image size");
    if(d.getZSize() != nz) throw new ArrayStoreException("Unexpected operand image size");
    Object[] pd = d.getReferencePixels();
    double largeur = nx*ny;
    for(int k=0;k<nz;k++){
      for(int i=0;i<largeur;i++){
        ((byte[]) stack[k])[i]+=((byte[])pd[k])[i];
      }
    }
  }
  public void subtract(Data d) {
    int typed = d.getType();
    int dimd = d.getDimension();
    // The guards are the same as for add; each difference wraps, so 3 minus 5 stores 254.
    if(!(d.isExtended()) || typed != BYTE || dimd != dimension )return ;
    if(d.getWidth()!= nx) throw new ArrayStoreException("Unexpected operand image size");
    if(d.getHeight()!= ny) throw new ArrayStoreException("Unexpected operand image size");
    if(d.getZSize() != nz) throw new ArrayStoreException("Unexpected operand image size");
    Object[] pd = d.getReferencePixels();
    double largeur = nx*ny;
    for(int k=0;k<nz;k++){
      for(int i=0;i<largeur;i++){
        ((byte[]) stack[k])[i]-=((byte[])pd[k])[i];
      }
    }
  }
  public void multiply(Data d) {
    int typed = d.getType();
    int dimd = d.getDimension();
    // Byte products keep their low eight bits, which equal the unsigned product modulo 256.
    if(!(d.isExtended()) || typed != BYTE || dimd != dimension )return ;
    if(d.getWidth()!= nx) throw new ArrayStoreException("Unexpected operand image size");
    if(d.getHeight()!= ny) throw new ArrayStoreException("Unexpected operand image size");
    if(d.getZSize() != nz) throw new ArrayStoreException("Unexpected operand image size");
    Object[] pd = d.getReferencePixels();
    double largeur = nx*ny;
    for(int k=0;k<nz;k++){
      for(int i=0;i<largeur;i++){
        ((byte[]) stack[k])[i]*=((byte[])pd[k])[i];
      }
    }
  }
  public void divide (Data d) {
    int typed = d.getType();
    int dimd = d.getDimension();
    if(!(d.isExtended()) || typed != BYTE || dimd != dimension )return ;
    if(d.getWidth()!= nx) throw new ArrayStoreException("Unexpected operand image size");
    if(d.getHeight()!= ny) throw new ArrayStoreException("Unexpected operand image size");
    if(d.getZSize() != nz) throw new ArrayStoreException("Unexpected operand image size");
    // Each pair is divided as unsigned values. An operand pixel of 0 throws ArithmeticException
    // partway through, leaving the earlier pixels already divided.
    Object[] pd = d.getReferencePixels();
    double largeur = nx*ny;
    for(int k=0;k<nz;k++){
      for(int i=0;i<largeur;i++){
        ((byte[]) stack[k])[i]=(byte)((((byte[]) stack[k])[i] & 0xff)/(((byte[])pd[k])[i] & 0xff));
      }
    }
  }

  /**
   * Never returns: it throws ArrayStoreException naming the first bad axis, testing z, then y,
   * then x, or IndexOutOfBoundsException when all three are in range.
   */
  public void MessageOutofBounds (int x,int y,int z,int nx,int ny,int nz){
    if(z<0)throw new ArrayStoreException("z = "+z+" out of bounds z<0");
    if(z>=nz)throw new ArrayStoreException("z = "+z+" out of bounds z >= nz");
    if(y<0)throw new ArrayStoreException("y = "+y+" out of bounds y<0");
    if(y>=ny)throw new ArrayStoreException("y = "+y+" out of bounds y >= ny");
    if(x<0)throw new ArrayStoreException("x = "+x+" out of bounds x<0");
    if(x>=nx)throw new ArrayStoreException("x = "+x+" out of bounds x >= nx");
    throw new IndexOutOfBoundsException();
  }
}
