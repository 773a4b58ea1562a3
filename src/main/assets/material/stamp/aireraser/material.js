{"root": {"Name": "aireraser", "Type": 14}}
