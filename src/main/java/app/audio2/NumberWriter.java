package app.audio2;

public class NumberWriter {
	static final char[]DIGITS={'0','1','2','3','4','5','6','7','8','9'};
	/**
	 * Reserves one blank, then moves '-' to just before the first digit. For -3.5 with width 3 and
	 * 1 digit, the result is "  -3.5".
	 */
	static public  void appendFixedSigned(StringBuilder sb,double p,int width,int digits){
		final int l=sb.length();
		sb.append(' ');
		if(p<0){
			appendFixed(sb, -p,width,digits);
			for(int k=l;k<sb.length();k++){
				if(sb.charAt(k+1)!=' ') {
					sb.setCharAt(k, '-');
					return;
				}
			}

		}
			appendFixed(sb, p,width,digits);

	}
	static public  void appendFixed(StringBuilder sb,double p,final int width,final int digits){
		appendFixedWithPad( sb, p, width,digits,' ');
	}
	/**
	 * 
	 * @param sb
	 * @param p a positive number
	 * @param width num of digits before the point, filled with padding if negative
	 * @param digits num of digits after point 0 for none
	 * @param padding padding character, nul for not
	 */
	static public  void appendFixedWithPad(StringBuilder sb,double p,final int width,final int digits,char padding){
		// The output always spans width+digits characters, plus 1 for the point. Negative input is
		// all padding, and values of at least 10^width, infinity included, give "OFL".
		if(p<0){
			for(int k=0;k<width+digits+((digits>0)?1:0);k++)
				sb.append(padding);
			return;
		}
			if(p>=Math.pow(10,width)){
				sb.append("OFL");
				for(int k=3;k<width+digits+((digits>0)?1:0);k++)
					sb.append(' ');
				return;

			}
			if(Double.isNaN(p)){
				sb.append("NaN");
				for(int k=3;k<width+digits+((digits>0)?1:0);k++)
					sb.append(' ');
				return;

			}
			for(int k=width-1;k>=0;k--){
				// A padding of '\0' drops leading fill, so the field shrinks.
				if ((p<Math.pow(10,k))&&(k>0))
					if(padding!='\0')
						sb.append(padding);
					else;
				else
					sb.append(DIGITS[(int)((p/Math.pow(10,k)) % 10)]);
			}
			if (digits>0){
				sb.append('.');
				for (int k=(1);k<=digits;k++){
					// Decimals are truncated, not rounded: 2.99 with 1 digit gives "2.9".
					sb.append(DIGITS[((int)(p*Math.pow(10,k)%10))]);
				}
			}
	}	
	static public  void appendFixedWithSign(StringBuilder sb,double p,final int width,final int digits){
		// A sign character is always written, '+' for zero.
		if(p<0){
			sb.append('-');
		}
		else
			sb.append('+');
		appendFixed(sb, Math.abs(p),width,digits);
	}
}
