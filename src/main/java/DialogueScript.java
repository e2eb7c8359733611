/**
 * Holds only the most recently loaded scene: each load method replaces its array, so earlier
 * contents are gone after the next call.
 */
public final class DialogueScript {
    /**
     * No method in this class assigns this field.
     */
    public static String[] lines = null;
    public static String[] optionLines = null;
    public static String[] portraitTags = null;

    /**
     * Scripts 0 to 15 always yield exactly four choices, labelled A to D. Any other number leaves
     * optionLines null, so callers must check for null before indexing.
     */
    public static void loadOptions(int scriptNumber) {
        // Cleared before the switch so an unknown script number leaves null rather than the
        // previous scene's options. It also drops the old array before System.gc() requests a
        // collection.
        optionLines = null;
        System.gc();
        switch (scriptNumber) {
            case 0 -> optionLines = new String[]{
                "A：我看過這麼多女人，沒一個像妳這麼可愛！",
                "B：我高興看多久是我家的事...閉上妳的狗嘴！",
                "C：妳太可愛了...我當然就看呆了啊！",
                "D：你以為我愛看啊！醜八怪了！"
            };
            case 1 -> optionLines = new String[]{
                "A：喔，原來是舞子啊。",
                "B：真好聽的名字！",
                "C：哈！舞子，妳好啊！",
                "D：人如其名，蠻有活力的!"
            };
            case 2 -> optionLines = new String[]{
                "A：沒有耶，妳是我唯一吻過的女孩！",
                "B：對啊...但是妳嘗起來最棒！我超喜歡！",
                "C：我這麼帥...一定有啊！",
                "D：管這麼多做什麼？還說不喜歡我啊！"
            };
            case 3 -> optionLines = new String[]{
                "A：當然...我超喜歡妳啊！",
                "B：問什麼笨話...我不喜歡妳，會放妳逃走嗎？",
                "C：我對妳挺有感覺的，應該是喜歡吧！",
                "D：既然妳都先喜歡我了，我當然就喜歡妳囉！"
            };
            case 4 -> optionLines = new String[]{
                "A：有一個很重要的人忘在我這的。",
                "B：不是偷的也不是搶的，放心。",
                "C：不告訴妳，哈。",
                "D：我撿來的，怎樣？"
            };
            case 5 -> optionLines = new String[]{
                "A：因為師父覺得不關他的事，你們要打要殺只要不扯上他就沒差。",
                "B：師父知道苦勸沒有用，妳必須自己學會放下。",
                "C：他應該打從心裡知道，妳一定會敗在我這裡。",
                "D：我覺得他希望妳透過復仇去學到事情，比如愛與仇恨都不是唯一的...就像你因為復仇，才認識我，不是嗎？"
            };
            case 6 -> optionLines = new String[]{
                "A：她對我而言非常重要...但不是戀人，而是兄妹的情懷。",
                "B：我知道她很喜歡我...但我們並不是戀人。",
                "C：妳覺得呢？普通人我會這麼擔心嗎？",
                "D：我也想跟她當戀人啊！只可惜環境不允許。"
            };
            case 7 -> optionLines = new String[]{
                "A：只是順便啊，沒有為什麼。",
                "B：因為我幫妳，妳要付出代價啊！",
                "C：我只幫我喜歡的人，妳說呢？",
                "D：英雄難過美人關，我已經被妳迷惑了啊！"
            };
            case 8 -> optionLines = new String[]{
                "A：我當然是為了我心愛的女人！",
                "B：我要帶走小泉！",
                "C：我要戳破你的假面具！",
                "D：關你什麼事？反正你已經把我當叛徒了，不是嗎？"
            };
            case 9 -> optionLines = new String[]{
                "A：什麼事啊？我忘了！",
                "B：是去山上玩的那一次嗎？",
                "C：那是我們剛認識的那一年，對吧？",
                "D：事情那麼多...哪一件呢？"
            };
            case 10 -> optionLines = new String[]{
                "A：不知道耶！",
                "B：和我有關嗎？",
                "C：離開府邸過自由生活？",
                "D：說來聽聽看啊！"
            };
            case 11 -> optionLines = new String[]{
                "A：妳在說什麼啊！",
                "B：是誰告訴妳的？",
                "C：妳...妳怎麼會知道？ ",
                "D：妳...證實過了嗎？"
            };
            case 12 -> optionLines = new String[]{
                "A：說真的，我比較在乎小泉。",
                "B：兩個我都喜歡啊！",
                "C：我不想回答這個問題。",
                "D：當然是小泉！她為了我竟然願意犧牲自己的性命，我太驚訝了！"
            };
            case 13 -> optionLines = new String[]{
                "A：我是說真的！",
                "B：妳自己不是也這樣懷疑嗎？",
                "C：拜託，我像會騙妳嗎？",
                "D：不相信就算了！"
            };
            case 14 -> optionLines = new String[]{
                "A：只是順便救你而已，不要太高興。",
                "B：我不是忘恩負義的人，當然不會見死不救。",
                "C：畢竟，你還是小泉的父親大人...我是為了她才出手。",
                "D：哼...我只是不想把報仇之事假手他人而已！"
            };
            case 15 -> optionLines = new String[]{
                "A：我不知道。",
                "B：這不是重點吧？",
                "C：我會守護小泉，但我也不會回府邸了。",
                "D：當然是小泉去哪，我就去哪。"
            };
            default -> {
                // No option lines for unknown scenes.
            }
        }
    }

    /**
     * Only scripts 0 and 1 have lines. chosen selects the acceptance branch with three entries or
     * the refusal with one. Any other number leaves portraitTags null. This method never touches
     * optionLines or lines.
     */
    public static void loadTaggedLines(int scriptNumber, boolean chosen) {
        portraitTags = null;
        switch (scriptNumber) {
            case 0 -> {

                if (chosen) {
                    // Each entry is a bracketed speaker name, a slash-separated tag, and the
                    // spoken text, as in "[舞子]/f4/...".
                    portraitTags = new String[]{
                        "[舞子]/f4/知道你的選擇是我，我真是太高興了...你會好好照顧我，讓我幸福又快樂嗎？",
                        "[藏影]/f4/當然...我一定會用我的生命守護妳！做我的女人吧！",
                        "[舞子]/f4/太好了！我願意！"
                    };
                } else {
                    portraitTags = new String[]{
                        "[舞子]/f3/對不起，我覺得你其實喜歡巫女比我更多，你還是去追求巫女吧！我自己過慣自由自在的生活了，一點都不適合你！忘了我吧！"
                    };
                }
            }
            case 1 -> {

                if (chosen) {
                    portraitTags = new String[]{
                        "[小泉]/f4/我好高興你選了我喔！你終於明白我對你的心意了嗎？",
                        "[藏影]/f4/對不起，之前冷落妳了！從今以後我會好好疼愛妳，做妳的情人而不是大哥哥！",
                        "[舞子]/f4/一言為定！藏影哥...我們要一輩子都在一起喔！"
                    };
                } else {
                    portraitTags = new String[]{
                        "[小泉]/f3/別騙我了...藏影哥其實比較喜歡舞子吧？對你來說，我始終只是個小妹妹而已...沒關係的...這些我都了解...祝你們幸福！"
                    };
                }
            }
            default -> {
                // No tagged lines for unknown scenes.
            }
        }
    }
}
