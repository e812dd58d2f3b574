/*
 * Scans a character array through a single cursor, `pos`, which every compare, read and count
 * method shares. The protected test methods only check for a match at a position and never move
 * `pos`. The compare, startsWith and read methods move `pos` past what they match or read, and
 * leave it where it was when nothing matches. The Adv variants also skip any whitespace that
 * follows, so a caller can chain them token by token. The error-message helpers quote text from a
 * given offset so that failures can point at the input.
 */
package com.solvenix.mileagetracker.cron;

public class StringParser {

	/**
	 * Holds the text being scanned; `pos` indexes into it and ranges from 0 to data.length.
	 */
	protected final char[] data;
	protected int pos;

	public StringParser(final char[] data){
		// Keeps the caller's array itself, so later changes the caller makes to that array are
		// seen by the parser.
		this.data = data;
	}
	
	public StringParser(final char[] data, final int start, final int length){
		// Copies only the slice [start, start+length), so `pos` 0 refers to data[start] of the
		// caller's array.
		this.data = new char[length];
		System.arraycopy(data, start, this.data, 0, length);
	}
	
	public StringParser(final String data){
		this.data = data.toCharArray();
	}
	
	final public boolean hasData(){
		return pos < data.length;
	}
	
	final public boolean compare(final String text){
		// Matches without regard to case, unlike compareAdv(String), which matches case exactly.
		if(testStartWithIgnoreCase(text)){
			pos += text.length();
			return true;
		}
		return false;
	}
	
	final public boolean compareAdv(final String text){
		if(testStartWith(text)){
			pos += text.length();
			advWhite();
			return true;
		}
		return false;
	}
	
	public final boolean compareWordSequenceAdv(final String... words) {
		// The start position is saved so that a partial match of the sequence undoes itself. For
		// example, with words ("a","b") on "a c", "a" matches and "b" fails, and `pos` goes back
		// to 0.
		final int start = pos;
		for (int i = 0; i < words.length; i++) {
			if (!(compareWordAdv(words[i]))) {
				pos = start;
				return false;
			}
		}
		return true;
	}

	public final boolean compareWordSequenceIgnoreCaseAdv(final String... words) {
		final int start = pos;
		for (int i = 0; i < words.length; i++) {
			if (!(compareWordIgnoreCaseAdv(words[i]))) {
				pos = start;
				return false;
			}
		}
		return true;
	}
	
	private boolean compareWordIgnoreCaseAdv(final String word){
		if(compareWordIgnoreCase(word)){
			advWhite();
			return true;
		}
		return false;
	}
	
	final public boolean compareAdv(final char ch) {
		if (pos < data.length && data[pos]==ch) {
			pos++;
			advWhite();
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns the index of the first text that matches, so list longer texts first when one text
	 * is a prefix of another. A match moves `pos` past the text.
	 */
	public int startsWithOneOf(final String ... texts) {
		for(int i=0;i<texts.length;i++){
			if(startsWith(texts[i])) return i;
		}
		return -1;
	}
	
	/**
	 * compare word form the list
	 * @param words is an array of words to compare
	 * @return index of the current word from array or -1 if not found
	 */
	public int compareOneWordFormListIgnoreCase(final String ...words){
		if(words!=null){
			for(int i=0;i<words.length;i++){
				if(compareWordIgnoreCase(words[i])) return i;
			}
		}
		return -1;
	}

	public boolean compareWord(final String text) {
		// Besides the exact prefix match, the character after the word must not be a letter or
		// digit. So "every" matches at "every 5" or at the end of the data, but not at "everyday".
		final char[] word = text.toCharArray();
		if (testStartWith(word)) {
			if (pos + word.length < data.length
					&& Character.isLetterOrDigit(data[pos + word.length])) {
				return false;
			}
			pos += word.length;
			return true;
		}
		return false;
	}

	public boolean compareWordIgnoreCase(final String text) {
		final char[] word = text.toCharArray();
		if (testStartWithIgnoreCase(word, pos)) {
			if (pos + word.length < data.length
					&& Character.isLetterOrDigit(data[pos + word.length])) {
				return false;
			}
			pos += word.length;
			return true;
		}
		return false;
	}

	public boolean compareWordAdv(final String text) {
		if (compareWord(text)) {
			advWhite();
			return true;
		}
		return false;
	}

	final public boolean compare(final char ch) {
		if (pos < data.length && data[pos]==ch) {
			pos++;
			return true;
		}
		return false;
	}


	public boolean startsWith(final String text) {
		final char[] str = text.toCharArray();
		if(testStartWith(str)){
			pos += str.length;
			return true;
		}
		return false;
	}
	
	/**
	 * Scans forward from `offset` to the last start where `text` still fits, and leaves `pos` just
	 * after the first case-insensitive match. When `offset` is past that limit or nothing matches,
	 * `pos` is left unchanged.
	 */
	final public boolean alignToIgnoreCase(final String text, final int offset) {
		final char[] str = text.toCharArray();
        final int limit = data.length - str.length;
        if(offset <= limit) { 
        	for(int i = offset;i <= limit;i++) {
        		if (testStartWithIgnoreCase(str, i)) {
        			pos = i + str.length;
        			return true;
        		}
        	}
        }
        return false;
	}

	
	final public boolean compareIgnoreCaseAdv(final String text) {
		if (testStartWithIgnoreCase(text)) {
			pos += text.length();
			advWhite();
			return true;
		}
		return false;
	}

	final public boolean compareIgnoreCase(final String text) {
		if (testStartWithIgnoreCase(text)) {
			pos += text.length();
			return true;
		}
		return false;
	}
	
	/**
	 * Reads exactly `length` chars with no bounds check, so the caller must make sure that
	 * remaining() >= length.
	 */
	final public String readString(final int length){
		final StringBuilder sb = new StringBuilder();
		for(int i=0;i<length;i++){
			sb.append(data[pos++]);
		}
		return sb.toString();
	}

	final public String readLetterOrDigits() {
		final StringBuilder sb = new StringBuilder();
		while (pos < data.length	&& Character.isLetterOrDigit(data[pos]))
			sb.append(data[pos++]);		
		return sb.toString();
	}
	
	/**
	 * countLetters, countDigits and countLettersOrDigits look ahead from `pos` without moving it,
	 * which lets a caller size a token before reading it.
	 */
	final public int countLetters() {
		int count = 0;
		for(int i=pos;i<data.length	&& Character.isLetter(data[i]);i++){
			count++;
		}
		return count;
	}

	final public int countDigits() {
		int count = 0;
		for(int i=pos;i<data.length	&& Character.isDigit(data[i]);i++){
			count++;
		}
		return count;
	}

	final public int countLettersOrDigits() {
		int count = 0;
		for(int i=pos;i<data.length	&& Character.isLetterOrDigit(data[i]);i++){
			count++;
		}
		return count;
	}
	
	protected boolean testWord(final String str){
		final char[] word = str.toCharArray();
		if(pos + word.length <= data.length){
			for(int i=0;i<word.length;i++){
				if(data[pos + i] != word[i]) return false;
			}
			
			// test if is separated with word or data
			if(pos + word.length == data.length)  return true;
			return !Character.isLetterOrDigit(data[pos + word.length]);
		}
		return false;
	}
	protected boolean testWord(final char[] word, final int offset){
		if(pos + word.length <= data.length){
			for(int i=0;i<word.length;i++){
				if(data[pos + i] != word[i]) return false;
			}
			
			// test if is separated with word or data
			if(pos + word.length == data.length)  return true;
			return !Character.isLetterOrDigit(data[pos + word.length]);
		}
		return false;
	}
	protected boolean testWordIgnoreCase(final char[] word, final int offset){
		if(pos + word.length <= data.length){
			for(int i=0;i<word.length;i++){
				if(Character.toLowerCase(data[offset + i]) != Character.toLowerCase(word[i])) return false;
			}
			
			// test if is separated with word or data
			if(pos + word.length == data.length)  return true;
			return !Character.isLetterOrDigit(data[pos + word.length]);
		}
		return false;
	}
	
	protected boolean testStartWithIgnoreCase(final String str){
		return testStartWithIgnoreCase(str.toCharArray(), pos);
	}
	protected boolean testStartWithIgnoreCase(final char[] word, final int offset){
		// Checking the length first keeps the character loop inside the array. A word that runs
		// past the end counts as a non-match, not as an exception.
		if(word.length + offset <= data.length){
			for(int i=0;i<word.length;i++){
				if(Character.toLowerCase(data[offset + i]) != Character.toLowerCase(word[i])){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	protected boolean testStartWith(final String str){
		return testStartWith(str.toCharArray(), pos);
	}
	
	protected boolean testStartWith(final char[] str){
		return testStartWith(str, pos);
	}
	
	protected boolean testStartWith(final char[] word, final int offset){
		if(word.length + offset <= data.length){
			for(int i=0;i<word.length;i++){
				if(data[offset + i] != word[i]){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	final public int remaining(){
		return data.length - pos;
	}
	
	final public int size(){
		return data.length;
	}
	
	@Override
	public String toString(){
		// Returns the unread rest of the data; `pos` does not move.
		return new String(data, pos, data.length - pos);
	}
	
	final public String toString(int size){
		final StringBuilder sb = new StringBuilder();
		// Unlike toString(), this quotes from index 0 and ignores `pos`, capped at the data
		// length.
		if(size > data.length) size = data.length;
		for(int i=0;i < size;i++){
			sb.append(data[i]);
		}
		return sb.toString();
	}
	
	public String readString(){
		final StringBuilder sb = new StringBuilder();
		while(pos < data.length){
			final char ch = data[pos];
			// Reads an identifier-like run made of letters, digits, '_' and '$'. It returns an
			// empty string, with `pos` unchanged, when the current char is none of these.
			if(Character.isLetterOrDigit(ch) || ch == '_' || ch == '$'){
				sb.append(ch);
				pos++;
			}else{
				break;
			}
		}
		return sb.toString();
	}

	public String readUtileWhiteSpace(){
		final StringBuilder sb = new StringBuilder();
		while(pos < data.length){
			final char ch = data[pos];
			// Collects characters up to the next whitespace or the end of the data; the whitespace
			// itself is not consumed.
			if( !Character.isWhitespace(ch) ){
				sb.append(ch);
				pos++;
			}else{
				break;
			}
		}
		return sb.toString();
	}

	final public String createErrorMessage(final int offset, final String message) {
		return createErrorMessage("ERROR", offset, message);
	}

	final public String createErrorMessage(final String title, final int offset, final String message) {
		final StringBuilder sb = new StringBuilder();
		int size = 0;
		// Because `size++ <= 10` is checked after the offset test, at most 11 characters are
		// quoted. For example, offset 0 on "0 0 12 * * ?" quotes "0 0 12 * * " (11 chars).
		// Whitespace is shown as spaces so the message stays on one line.
		for (int i = offset; i < data.length && size++ <= 10; i++) {
			if (Character.isWhitespace(data[i])) {
				sb.append(' ');
			} else {
				sb.append(data[i]);
			}
		}

        return "token " + title + " [" + sb.toString() + "] " + message;
		
	}

	final public String stringMessage(String title, int offset, String message) {
		return title + ": " + message;
	}

	final public String readStringAdv() {
		final String value = readString();
        advWhite();
		return value;
	}

	final public String readStringAdv(int length){
		final String value = readString(length);
		advWhite();
		return value;
	}
	
	public void advWhite() {
		// Called by every Adv method, so after any successful Adv call `pos` is at a non-white
		// char or at the end.
		while (pos < data.length && Character.isWhitespace(data[pos])) {
			pos++;
		}
	}

    public void advLine(){
        // Moves `pos` just past the next '\n'. If there is none, `pos` goes to the end of the
        // data.
        while (pos < data.length) {
            if(data[pos] == '\n'){
                pos++;
                break;
            }
            pos++;
        }
    }

	final public String readDigits(){
		final StringBuilder sb = new StringBuilder();
		while(pos < data.length && Character.isDigit(data[pos])){
			sb.append(data[pos++]);
		}
		return sb.toString();
	}

    public final int readInt() {
    	final StringBuilder sb = new StringBuilder();
    	// The first char is checked before the loop so that a non-digit gives a
    	// NumberFormatException carrying the error message, not the empty-string failure of
    	// Integer.parseInt.
    	if( !Character.isDigit(data[pos]) ){
    		throw new NumberFormatException(createErrorMessage("error", pos, "unable to parse integer - not digit"));
    	}
    	while (pos < data.length && Character.isDigit(data[pos])) {
			sb.append(data[pos]);
			pos++;
		}
    	return Integer.parseInt(sb.toString());
    }
    
    public final int readInt(int length){
    	final StringBuilder sb = new StringBuilder();
    	if( !Character.isDigit(data[pos]) ){
    		throw new NumberFormatException(createErrorMessage("error", pos, "unable to parse integer - not digit"));
    	}
    	// Only the first char is checked for a digit; the remaining `length` chars are taken as
    	// they are and left to Integer.parseInt.
    	for(int i=0;i<length;i++){
    		sb.append(data[pos++]);
    	}
    	
    	return Integer.parseInt(sb.toString());
    }

	final public int readIntAdv(){
		final int value = readInt();
		advWhite();
		return value;
	}
	
	public final int getColumnNo(){
		int result = 0;
		// Counts chars since the last '\n' before `pos`. For example, with "ab\ncd" and `pos` 4,
		// the count resets at index 2 and comes to 1.
		for(int i=0;i<pos;i++){
			if(data[i]=='\n') result = 0;
			else result++;
		}
		return result;
	}

    final public boolean isLetter(){
        return pos < data.length && Character.isLetter(data[pos]);
    }

    final public boolean isDigit(){
        return pos < data.length && Character.isDigit(data[pos]);
    }

	final public char getChar(){
		// Returns the current char and advances, with no end check, so call hasData() first.
		return data[pos++];
	}

	final public boolean isLetterOrDigit(){
		return pos < data.length && Character.isLetterOrDigit(data[pos]);
	}

	public String subString() {
		return new String(data, pos, data.length - pos);
	}

	public int getPos(){
		return pos;
	}

	public String readLetterOrDigitsAndOthers(final String extras){
		final char [] other = extras.toCharArray();
		final StringBuilder sb = new StringBuilder();
		while(pos<data.length){
			// Accepts letters, digits and any char listed in `extras`, and stops at the first
			// other char, which is left unread.
			if(Character.isLetterOrDigit(data[pos]))
				sb.append(data[pos]);
			else{
				if(isOneOf(other))
					sb.append(data[pos]);
				else
					break;

			}
			pos++;


		}
		return sb.toString();
	}

	private boolean isOneOf(char[] other) {
		for (char oth : other) {
			if(oth==data[pos]) return true;
		}
		return false;
	}

	public boolean isEmpty() {
        // This check consumes leading whitespace as a side effect, so `pos` may have moved even
        // when the result is false.
        advWhite();
        return pos>=data.length;
	}
}
