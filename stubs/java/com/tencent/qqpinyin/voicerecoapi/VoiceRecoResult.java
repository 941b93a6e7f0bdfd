// Stand-in for the speech-recognition SDK (com.tencent.qqpinyin.voicerecoapi), which can't be had
// here. Written from its callers (voice.*, snap_up.VoiceSnapUpBaseActivity), which read the first
// word of the first group of the first sentence.
package com.tencent.qqpinyin.voicerecoapi;

import java.util.ArrayList;
import java.util.List;

public class VoiceRecoResult {

	public List<Sentence> sentences = new ArrayList<Sentence>();

	public static class Sentence {
		public List<WordGroup> groups = new ArrayList<WordGroup>();
	}

	public static class WordGroup {
		public List<Word> words = new ArrayList<Word>();
	}

	public static class Word {
		public String text;
	}

	/**
	 * A result of one sentence with one group holding one word, the whole phrase.
	 */
	static VoiceRecoResult of(String phrase) {
		Word word = new Word();
		word.text = phrase;
		WordGroup group = new WordGroup();
		group.words.add(word);
		Sentence sentence = new Sentence();
		sentence.groups.add(group);
		VoiceRecoResult result = new VoiceRecoResult();
		result.sentences.add(sentence);
		return result;
	}
}
