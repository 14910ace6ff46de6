/*
 * Standalone main that prints the names of the plain files in one fixed directory, plus static
 * helpers that round numbers for chart axes. getProperValue rounds a value up to the next step of
 * its order of magnitude. dealNumber rounds up to a multiple of ten. getProperLimit returns a
 * rounded upper and lower bound that enclose a min/max pair.
 */
package quararix.catalogtree;

import java.io.File;
import java.io.IOException;

public class Test {
	public static void main(String[] args) throws IOException {
		printFilePath();
		
	}
	public static void  printFilePath() { 
		File file=new File("D:/quararix/Tomcat/webapps/quararix/WEB-INF/lib"); 
		File[]array=file.listFiles();
		for(int i=0;i<array.length;i++){
			 // Directories are skipped; only file names are printed.
			 if(array[i].isFile()){//是文件时才进去判断
				 System.out.println(array[i].getName());
			 }
		}
	}
	static void teset2(){
		double maxValue=13;
		int folds=5;
		double minValue=0;
		double gap = Math.floor((maxValue-minValue) / folds);		
	}
	/**
	 * Traced: 37 gives m=10 and (3+1)*10=40; 0.37 is scaled to 37, giving 40/100=0.4; 0 returns 0
	 * from the first branch.
	 */
	static double getProperValue(double realValue) {//只有在真实值比较大时才考虑无mapValue的情况

		// Realvalue 1.根据realValue的大小确定数量级, 2.在数量级内对应用int,float表示,
		// 3.Realvalue<1.因为要从大值判断，需要乘100操作。

		boolean less1 = false;
		if (Math.abs(realValue) < 1) {
			less1 = true;
			realValue *= 100;
		}
		//<100，并且realValue是10的倍数
		if (Math.abs(realValue) <= 100 && Math.abs(realValue) % 10 == 0) {
			return less1 ? realValue / 100 : realValue;
		} else if (Math.abs(realValue) > 1 && Math.abs(realValue) < 5) {
			return realValue > 0 ? 5 : -5;
		} else if (Math.abs(realValue) > 5 && Math.abs(realValue) < 10) {
			return realValue > 0 ? 10 : -10;
		} else {
			double m = Math.pow(10, Math.floor(Math.log(Math.abs(realValue)) / Math.log(10))); // 数量级

			double k = Math.floor(Math.log(Math.abs(realValue)) / Math.log(10));

			// Leading digit 1 above 20 drops one order, e.g. 150: m goes from 100 to 10, giving
			// (15+1)*10=160.
			if(Math.abs(realValue)>20 && Math.abs(realValue) / m < 2){
				k=k-1;
				m = Math.pow(10, k);
			}
			int step = 1;
			if (realValue > 0) {
				k = Math.floor(Math.log(realValue) / Math.log(10));
				if (m / Math.pow(10, k) >= 10) {
					m = Math.pow(10, k); // 数量级
				}
			}
			// For negatives floor moves away from zero, e.g. -37 gives (-4+1)*10=-30.
			double mapValue = (Math.floor(realValue / m) + step) * m;

			return  less1 ? mapValue / 100 : mapValue;
		}
	}
	static int dealNumber(double i){
		// Example: 23 becomes 10*ceil(2.3)=30, which is printed and returned.
		i= (int) (10* Math.ceil(i/10));
		System.out.println(i);
		
		return (int) i;
	}
	/**求加载曲形图 y轴取最大值和最小值
	 * 
	 * @param minValue 
	 * @param maxValue
	 * @return 上界和下界
	 */
	public static Double[] getProperLimit(double minValue,double maxValue){
		
		// Math.log(0) is -Infinity, so a zero min or max does not win the Math.max below.
		double k = Math.floor(Math.log(Math.abs(maxValue)) / Math.log(10));
		double k1 = Math.floor(Math.log(Math.abs(minValue)) / Math.log(10));
		k=Math.max(k1,k);
		double m10 = Math.pow(10, k); // 数量级
		// When both values start with 1 (ratio below 2), the unit is one order smaller for finer
		// bounds.
		if(Math.abs(maxValue) / m10 < 2&&Math.abs(minValue)/ m10 < 2){
			k=k-1;
			m10 = Math.pow(10, k); // 数量级
		}
		// 步长
		k = Math.floor(Math.log(maxValue-minValue) / Math.log(10));
		int delta = 1;
		if (maxValue-minValue > 0) {
			k = Math.floor(Math.log(maxValue-minValue) / Math.log(10));
			// Shrinks the unit to the range's order when the unit is 10 times larger or more, e.g.
			// min 1000, max 1003: 100 becomes 1, giving bounds 1004 and 999.
			if (m10 / Math.pow(10, k) >= 10) {
				m10 = Math.pow(10, k); // 数量级
			}
		}
		// Example min 3, max 87: m10=10, b=(8+1)*10=90; n=(0-1)*10=-10 is clamped to 0, so the
		// result is {90, 0}.
		double b= (Math.floor(maxValue/m10)+delta)*m10;
		double n = minValue;
		if(minValue<0){
			n =(-1)*(delta+Math.floor(Math.abs(minValue/m10)))*m10;
		}else{
			n =(Math.floor(Math.abs(minValue/m10))-delta)*m10;
			n=n<0?0:n;
		}
		// Widens the bounds so that neither cuts off the input; the result array holds the upper
		// bound first.
		n=n<minValue?n:minValue;
		b=b>maxValue?b:maxValue;
		System.out.println(b);
		return new Double[]{b,n};
	
	}
}
