{"root": {"Name": "brush4", "Type": 10}}
