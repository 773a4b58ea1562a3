{"root": {"Name": "pencil", "Type": 4}}
